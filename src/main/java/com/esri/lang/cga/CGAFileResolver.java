/*
 * Resolves import paths written in CGA source to existing files, using a project folder whose
 * parent is the workspace root and an optional map from project names to folders. Paths starting
 * with "/" go through that map or the workspace root. Relative paths try the importing file's
 * folder, then the project's rules folder, then the project itself. The class also builds the path
 * text to write when one file imports another.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.CGAPathLiteral;
import com.procedural.cityengine.version.CEFolder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IProject;

public class CGAFileResolver {

	private final XFile prj;
	/**
	 * May be null, in which case absolute paths are resolved under the workspace root.
	 */
	private final Map<String, File> wsPrjMap;

	public CGAFileResolver(Map<String, File> wsPrjMap, XFile prj) {
		super();
		this.wsPrjMap = wsPrjMap;
		this.prj = prj;
	}
	
    /**
     * Uses the file's workspace project if it has one, and otherwise the folder found by climbing
     * the file tree.
     */
    private XFile getProject(XFile file) {
    	IProject project = file.getProject();
    	if (project!=null) {
    		return XFile.get(project);
    	}
    	else {
    		// Climbs until the parent is the workspace root, giving the top-level project folder;
    		// a file outside the workspace root climbs past the file-system root and gives null.
    		while (file!=null && !getWorkspaceRoot().equals(file.getParentFile())) {
    			file = file.getParentFile();
    		}
    		return file;
    	}
	}

    
    public XFile resolveImportPath(XFile file, String path) {
    	if (file==null) {
    		return null;
    	}

    	XFile target = null;
    	// Example "/Proj/rules/a.cga": the second '/' is at 5, so "rules/a.cga" is looked up in
    	// the folder mapped to "Proj"; "/a.cga" has no second '/' and goes under the workspace
    	// root.
    	if (path.startsWith("/")) {
    		// 0. try inside the /Workspace/Project/...
    		int pos = path.indexOf('/', 1);
			if (wsPrjMap==null || pos<=0) {
    			target = XFile.get(getWorkspaceRoot(), path);
			}
			else {
    			String prjname = path.substring(1, pos);
    			target = XFile.get(XFile.get(wsPrjMap.get(prjname)), path.substring(pos+1));
			}
    	}
    	else {
    		// 1. try relative the current folder
    		XFile parent = file.getParentFile();
    		target = XFile.get(parent, path);
    		if (!target.exists()) {
    			// 2. try to resolve in the rules folder
       			XFile prj = getProject(file);
    			target = XFile.get(XFile.get(prj, CEFolder.RULES.toString()), path);
    			if (target==null || !target.exists()) {
    				// 3. try relative to the project, if the importing file is a CGA file
    				if (isCGAFile(file)) {
        				target = XFile.get(prj, path);
    				}
    			}
    		}
    	}
    	// A path that fails every attempt, or names a file that does not exist, gives null.
    	return target!=null && target.exists() ? target : null;
    }
    
    public XFile resolve(CGAFunctionEnvironment environment, CGAPathLiteral pathLiteral) {
		// Relative paths are resolved against the file that defines the current scope.
		XFile file = environment.getCurrentScopeSource().getDefiningFile();
    	return resolveImportPath(file, pathLiteral.evalStr());
    }
    
    public static boolean isCGAFile(XFile file) {
    	if (file==null) {
    		return false;
    	}
    	// A CGA file needs the "cga" extension and must be readable.
    	if (!TextUtilities.hasFileExtension(file.getName(), "cga")) {
    		return false;
    	}
    	if (!file.isReadable()) {
    		return false;
    	}
    	return true;
    }

    
	public XFile getProject() {
		return prj;
	}

	public XFile getWorkspaceRoot() {
	    return prj.getParentFile();
	}

	/**
     *  Compute proper substring. 
     */
	public String getImportAnnotationPath(XFile file, XFile cgaFile) throws IOException {
		XFile wsRoot = getWorkspaceRoot();
		String prjName = getProject().getName();
		if (XFile.getIResource(wsRoot)!=null) {
			if (cgaFile.getProject().getName().equals(prjName)) {
				String dir = TextUtilities.toString(file.getParentFile().getFullPath()); 
				String imp = TextUtilities.toString(cgaFile.getFullPath());
				if (imp.startsWith(dir + '/')) {
					return imp.substring(dir.length()+1);
				}
				else {
					return imp.substring(prjName.length()+2);
				}
			}
			else {
				return TextUtilities.toString(cgaFile.getFullPath());
			}
		}
		else {
			// Without workspace resources the same rules run on absolute paths with the workspace
			// root removed; a path outside the importing folder and the project is returned
			// unchanged.
			String imp = removeRoot(cgaFile, wsRoot);
			assert imp!=null;
			String dir = removeRoot(file.getParentFile(), wsRoot);
			assert dir!=null;
			if (imp.startsWith(dir + '/')) {
				return imp.substring(dir.length()+1);
			}
			else if (imp.startsWith('/'+prjName+'/')) {
				return imp.substring(prjName.length()+2);
			}
			else {
				return imp;
			}
		}
	}


	/**
	 * Returns the path of f relative to root, starting with "/".
	 */
	protected String removeRoot(XFile f, XFile root) {
		// Example: root "/ws" and file "/ws/Prj/a.cga" give "/Prj/a.cga"; the prefix check runs
		// only when assertions are enabled.
		String rootStr = root.getAbsolutePath();
		String fStr = f.getAbsolutePath();
		assert fStr.startsWith(rootStr);
		return fStr.substring(rootStr.length());
	}
	
}
