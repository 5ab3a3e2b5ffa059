/*
 * Maps the "cgacmemfs" URI scheme onto CGACFileStore objects. toURI drops the path's device and
 * uses the rest as the scheme-specific part, which getStore parses back into a path. The static
 * helpers report failures as ERROR statuses under the plugin ID.
 */
package com.esri.cgac.fs;

import com.esri.cgac.Activator;

import java.net.URI;
import java.net.URISyntaxException;

import org.corebounce.util.TextUtilities;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class CGACFileSystem extends FileSystem
{
	public static final String SCHEME = "cgacmemfs";
	
	public static URI toURI(IPath path)
	{
		try
		{
			return new URI(SCHEME, null /*host*/, TextUtilities.toString(path.setDevice(null)), null /*query*/);
		}
		catch (URISyntaxException e)
		{
			// There will always be a valid URI
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public IFileStore getStore(URI uri)
	{
		// Reverses toURI, so a path round-trips through its URI without a device.
		return new CGACFileStore(
			Path.fromPortableString(uri.getSchemeSpecificPart()));
	}

	@Override
	public boolean isCaseSensitive()
	{
		return true;
	}
	
	public static void error(String message) throws CoreException
	{
		throw new CoreException(
			new Status(
				IStatus.ERROR,
				Activator.ID,
				1,
				message,
				null));
	}
	
	public static IStatus createStatus(Throwable t)
	{
		// A CoreException keeps its own status rather than being wrapped a second time.
		if (t instanceof CoreException)
			return ((CoreException)t).getStatus();
		else
			return new Status(
				IStatus.ERROR,
				Activator.ID,
				1,
				"Internal Error: " + t.getMessage(),
				t);
	}
}
