/*
 * Reads the material attribute methods of a builtins class by reflection and writes C++ source
 * files that expose them: an attribute interface, its implementation, builder setters, a static
 * accessor class with enum-indexed key tables, and processor getters. The constructor runs
 * analyzeBuiltinMethods, which fills two lists: shaderKeyData, one ShaderKeyEntry per shader key,
 * and cgaNames, one CGANameEntry per CGA attribute, each pointing at its shader key and array
 * slot. generate then writes each file from those two lists, mostly by copying a bundled template
 * and inserting generated code at marker lines. Each entry class turns itself into C++ text
 * through its to... methods, where a null result means that type gets no code of that kind.
 */
package com.esri.cgac;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

/**
 * Analyzes the material builtin attributes of a class and generates the
 * C++ SPI interface classes. It also generates the mappings which handle
 * the mapping from CGA material attribute names to the shader key values.
 */
public class CPPIfGeneratorMaterial {
	
	/**
	 * Describes one shader key of the core material: its name, its C++ type tag and, for array
	 * types, the element count. Its to... methods return C++ snippets chosen by type. A null
	 * return means no code of that kind for this type, and an unknown type throws, so callers must
	 * check for null before printing.
	 */
	private class ShaderKeyEntry {
		/**
		 * Shader parameter key name.
		 */
		public String shaderKey;
		/**
		 * Shader parameter type (e.g. T_FLOAT_ARRAY)
		 */
		public String type;
		/**
		 * Array size of parameter (e.g. 3)
		 */
		public int size;
		
		public ShaderKeyEntry(String shaderKey, String type, int size) {
			this.shaderKey = shaderKey;
			this.type = type;
			this.size = size;
		}
		
		/**
		 * Generate an enum name for this entry.
		 * @return
		 */
		public String toEnum() {
			// Upper-cases the key and turns dots into underscores, e.g. diffuseColor gives
			// SK_DIFFUSECOLOR. The same text is the enum constant and the index used in the
			// generated mCoreKeys lookups, so toStruct and the getters depend on this one method.
			return new String("SK_" + shaderKey.toUpperCase().replace('.','_'));
		}
		
		/**
		 * Returns C++ code to initialize the ShaderKeyData struct for this value.
		 * @return
		 */
		public String toStruct() {
			// One initializer row of mShaderKeyData: enum, wide-string name, type and size. For
			// key diffuseColor, type T_FLOAT_ARRAY and size 3 this gives { SK_DIFFUSECOLOR,
			// L"diffuseColor", T_FLOAT_ARRAY, 3 }; the name goes through toCamelCase.
			return new String("{ " + toEnum() + ", L\"" +  toCamelCase(shaderKey) + "\", " + type + ", " + size + " }");
		}
		
		/**
		 * Builds a static reader for a whole array, looked up through mCoreKeys[enum]. The
		 * float-array name is the raw key with dots replaced, while the texture-array name is
		 * camel-cased first.
		 */
		public String toUtilGetterImpl() {
			StringBuilder sb = new StringBuilder();
			if(type.equals("T_FLOAT")) {
				// no getter is generated for single float values
				return null;
			} else if(type.equals("T_FLOAT_ARRAY")) {
				sb.append("\tstatic const util::MaterialTypes::Float* " + shaderKey.replace('.','_') + "(const util::Material& mat) {\n" );
				sb.append("\t\treturn mat.getFloatArray(mCoreKeys[" + toEnum() + "]);\n");
				sb.append("\t}\n");
			} else if(type.equals("T_STRING")) {
				// no getter is generated for string values
				return null;
			} else if(type.equals("T_SHADER")) {
				// no getter is generated for shader values
				return null;
			} else if(type.equals("T_TEXTURE_ARRAY")) {
				sb.append("\tstatic const util::MaterialTypes::Texture* " + toCamelCase(shaderKey).replace('.','_') + "(const util::Material& mat) {\n" );
				sb.append("\t\treturn mat.getTextureArray(mCoreKeys[" + toEnum() + "]);\n");
				sb.append("\t}\n");
			}
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			return sb.toString();
		}
		
		/**
		 * Mirrors toUtilGetterImpl: it writes whole arrays back, and float, string and shader
		 * types return null.
		 */
		public String toUtilSetterImpl() {
			StringBuilder sb = new StringBuilder();
			if(type.equals("T_FLOAT")) {
				return null;
			} else if(type.equals("T_FLOAT_ARRAY")) {
				sb.append("\tstatic void " + shaderKey.replace('.','_') + "(util::Material& mat, const util::MaterialTypes::FloatVector& val) {\n" );
				sb.append("\t\tmat.setFloatArray(mCoreKeys[" + toEnum() + "], val);\n");
				sb.append("\t}\n");
			} else if(type.equals("T_STRING")) {
				return null;
			} else if(type.equals("T_SHADER")) {
				return null;
			} else if(type.equals("T_TEXTURE_ARRAY")) {
				// The resolve keys are passed with the texture vector, one key per texture.
				sb.append("\tstatic void " + toCamelCase(shaderKey).replace('.','_') + "(util::Material& mat, const util::MaterialTypes::TextureVector& val, const util::MaterialTypes::StringVector& resolveKeys) {\n" );
				sb.append("\t\tmat.setTextureArray(mCoreKeys[" + toEnum() + "], val, resolveKeys);\n");
				sb.append("\t}\n");
			}
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			return sb.toString();		
		}
		
		/**
		 * Only 3-element float arrays and texture arrays get a getter. A 5-element transform array
		 * returns null because of the size check. Callers append either " = 0" or ";" to the
		 * result.
		 */
		public String toSPIGetterDecl() {
			if( type.equals("T_FLOAT") ) {
					return null;
			}
			else {
				String returnType = "";
				if(type.equals("T_FLOAT_ARRAY")) {
					// only the RGB color tuples are processed.
					if(size != 3)
						return null;
					returnType = "const std::vector<double>&";
				} else if(type.equals("T_STRING")) {
					return null;
				} else if(type.equals("T_SHADER")) {
					return null;
				} else if(type.equals("T_TEXTURE_ARRAY")) {
					returnType = "const std::vector<prtx::TexturePtr>&";
				}
				else
					throw new RuntimeException("Type '" + type + "'not handled yet!");
				
				// Name is the camel-cased key with dots as underscores, e.g. diffuseColor gives
				// virtual const std::vector<double>& diffuseColor() const.
				return new String("virtual " + returnType + " " + toCamelCase(shaderKey).replace('.','_') + "() const");
			}
		}
		
		/**
		 * Float-array getters keep a copy of the three values in a per-key member, named mRCache
		 * plus the capitalised camel name, guarded by mReadCacheMutex. The cache is filled only
		 * while it is empty, so the setter from toSPISetterImpl must clear it on every write.
		 */
		public String toSPIGetterImpl(String className) {
			if(type.equals("T_FLOAT")) {
				return null;
			}
			
			if(type.equals("T_FLOAT_ARRAY")) {
				// only the RGB color tuples are processed.
				if(size != 3)
					return null;
				String returnType = "const std::vector<double>&";
				String cacheName = "mRCache" + CPPGeneratorUtils.capitalizeFirstChar(toCamelCase(shaderKey).replace('.','_'));
				// The cached vector is built from the pointer returned by the CoreMatAccess getter
				// as the range from p to p+3, which relies on the size-3 check above.
				return new String(returnType + " " + className + "::" + toCamelCase(shaderKey).replace('.','_') + "() const {" + 
												 		"\n\tboost::lock_guard<boost::mutex> lock(mReadCacheMutex);" +
														 "\n\tif(" + cacheName + ".empty()) " + cacheName + " = std::vector<double>(CoreMatAccess::" + toCamelCase(shaderKey).replace('.','_') + "(mCoreMaterial), CoreMatAccess::" + toCamelCase(shaderKey).replace('.','_') + "(mCoreMaterial) + 3);" + 
														 "\n\treturn " + cacheName + ";" + 
														 "\n}");
				
			} else if(type.equals("T_STRING")) {
				return null;
			} else if(type.equals("T_SHADER")) {
				return null;
			} else if(type.equals("T_TEXTURE_ARRAY")) {
				String returnType = "const std::vector<prtx::TexturePtr>&";
				// Textures are not cached; the getter asks getTextureArray for the camel-cased key
				// on each call.
				return new String(returnType + " " + className + "::" + toCamelCase(shaderKey).replace('.','_') + "() const {\n" + 
						 		"\treturn getTextureArray(L\"" + toCamelCase(shaderKey).replace('.','_') + "\");\n" +
						 		"}");
			}
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
		}
		
		/**
		 * Follows the same type rules as toSPIGetterDecl, so every declared getter has a matching
		 * setter. The texture setter also takes the resolve map keys.
		 */
		public String toSPISetterDecl() {
			
			if(type.equals("T_FLOAT")) {
				return null;
			}
			
			if(type.equals("T_FLOAT_ARRAY")) {
				// only the RGB color tuples are processed.
				if(size != 3)
					return null;
				String paramType = "const std::vector<double>&";
				return new String("virtual void " + toCamelCase(shaderKey).replace('.','_') + "(" + paramType + " val)");
				
			} else if(type.equals("T_STRING")) {
				return null;
			} else if(type.equals("T_SHADER")) {
				return null;
			} else if(type.equals("T_TEXTURE_ARRAY")) {
				String paramType = "const std::vector<prtx::TexturePtr>&";
				return new String("virtual void " + toCamelCase(shaderKey).replace('.','_') + "(" + paramType + " val, const std::vector<std::wstring>& resolveMapKeys)");
			}
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
		}
		
		/**
		 * The core write and the cache clear run under the same lock as the getter's fill, so a
		 * read cannot refill the cache with the old colour between the two steps.
		 */
		public String toSPISetterImpl(String className) {
			if(type.equals("T_FLOAT")) {
					return null;
			}
			
			if(type.equals("T_FLOAT_ARRAY")) {
				// only the RGB color tuples are processed.
				if(size != 3)
					return null;
				String paramType = "const std::vector<double>&";
				String cacheName = "mRCache" + CPPGeneratorUtils.capitalizeFirstChar(toCamelCase(shaderKey).replace('.','_'));
				// clears the getter's read cache, so the next read sees the new colour
				return new String("void " + className + "::" + toCamelCase(shaderKey).replace('.','_') + "(" + paramType + " val) {\n" +
									"\tboost::lock_guard<boost::mutex> lock(mReadCacheMutex);\n" +
									"\tCoreMatAccess::" + toCamelCase(shaderKey).replace('.','_') + "(mCoreMaterial, val);\n"+ 
									"\t" + cacheName + ".clear();\n" +
							 		"}");
			} else if(type.equals("T_STRING")) {
				return null;
			} else if(type.equals("T_SHADER")) {
				return null;
			} else if(type.equals("T_TEXTURE_ARRAY")) {
				String paramType = "const std::vector<prtx::TexturePtr>&";
				// Texture writes go to setTextureArray by the camel-cased key, together with the
				// resolve map keys.
				return new String("void " + className + "::" + toCamelCase(shaderKey).replace('.','_') + "(" + paramType + " val, const std::vector<std::wstring>& resolveMapKeys) {\n" +
							 		"\tsetTextureArray(L\"" + toCamelCase(shaderKey).replace('.','_') + "\", val, resolveMapKeys);\n"+ 
							 		"}");
			}
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
		}
		
		/**
		 * Builder methods forward to the wrapped material mMaterial. Float arrays call the setter
		 * of the same name, and textures call setTextureArray with the camel-cased key as a wide
		 * string.
		 */
		public String toSPIBuilderImpl(String className) {
			if(type.equals("T_FLOAT")) {
					return null;
			}
			
			if(type.equals("T_FLOAT_ARRAY")) {
				// only the RGB color tuples are processed.
				if(size != 3)
					return null;
				String paramType = "const std::vector<double>&";
				return new String("void " + className + "::" + toCamelCase(shaderKey).replace('.','_') + "(" + paramType + " val) {\n" +
									"\tmMaterial->" + toCamelCase(shaderKey).replace('.','_') + "(val);\n"+ 
							 		"}");
				
				
			} else if(type.equals("T_STRING")) {
				return null;
			} else if(type.equals("T_SHADER")) {
				return null;
			} else if(type.equals("T_TEXTURE_ARRAY")) {
				String paramType = "const std::vector<prtx::TexturePtr>&";
				return new String("void " + className + "::" + toCamelCase(shaderKey).replace('.','_') + "(" + paramType + " val, const std::vector<std::wstring>& resolveMapKeys) {\n" +
							 		"\tmMaterial->setTextureArray(L\"" + toCamelCase(shaderKey).replace('.','_') + "\", val, resolveMapKeys);\n"+ 
							 		"}");
			}
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			
		}
		
	};
	
	/**
	 * Describes a texture attribute by CGA name and type, and accepts only T_FLOAT and T_STRING.
	 * Every C++ body it produces throws a not-implemented error at run time, so only its
	 * declarations give usable signatures.
	 */
	static class TextureAttr {
		final String cgaName;
		final String type;
		
		public TextureAttr(String cgaName, String type) {
			this.cgaName = cgaName;
			this.type = type;
		}
		
		/**
		 * Getter names replace dots with underscores, while the setter methods below convert names
		 * with CPPGeneratorUtils.fromCGAtoC.
		 */
		public String toSPIGetterDecl() {
			String returnType = "";
			if(type.equals("T_FLOAT"))
				returnType = "double";
			else if(type.equals("T_STRING"))
				returnType = "const std::wstring&";
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			return new String("virtual " + returnType + " " + cgaName.replace('.','_') + "() const");
		}
		
		/**
		 * Processor getters return a double for floats and a shared pointer to a wide string for
		 * strings, which matches the signatures from CGANameEntry.toProcessorGetter.
		 */
		String toProcessorGetter() {
			StringBuilder sb = new StringBuilder();
			
			if(type.equals("T_FLOAT")) {
				sb.append("double Processor::material_" + cgaName.replace('.','_') + "() {\n");
				sb.append("\tthrow(util::RuntimeErrorST(\"Not implemented yet!\"));\n");
				sb.append("}\n");
			}
			else if (type.equals("T_STRING")) {
				sb.append("boost::shared_ptr<std::wstring> Processor::material_" + cgaName.replace('.','_') + "() {\n");
				sb.append("\tthrow(util::RuntimeErrorST(\"Not implemented yet!\"));\n");
				sb.append("}\n");
			} else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			return sb.toString();
		}
		
		public String toSPIGetterImpl(String className) {
			String returnType = "";
			if(type.equals("T_FLOAT"))
				returnType = "double";
			else if(type.equals("T_STRING"))
				returnType = "const std::wstring&";
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			StringBuilder s = new StringBuilder();
			// Return types here match toSPIGetterDecl, so the definition fits its declaration.
			s.append(returnType + " " + className + "::" + cgaName.replace('.','_') + "() const {\n");
			s.append("\tthrow(util::RuntimeErrorST(\"not implemented yet.\"));\n");
			s.append("}");
			
			return s.toString();
		}
		
		public String toSPISetterDecl() {
			String paramType = "";
			if(type.equals("T_FLOAT"))
				paramType = "double";
			else if(type.equals("T_STRING"))
				paramType = "const std::wstring&";
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			return new String("virtual void " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(" + paramType + " val)");
		}
		
		public String toSPISetterImpl(String className) {
			String paramType = "";
			if(type.equals("T_FLOAT"))
				paramType = "double";
			else if(type.equals("T_STRING"))
				paramType = "const std::wstring&";
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			StringBuilder s = new StringBuilder();
			// The parameter name is commented out in the emitted code because the body never reads
			// it.
			s.append("void " + className + "::" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(" + paramType + " /*val*/) {\n");
			s.append("\tthrow(util::RuntimeErrorST(\"not implemented yet.\"));\n");
			s.append("}");
			
			return s.toString();		
		}
		
		
		/**
		 * Same stub as toSPISetterImpl, written for the class name passed in, such as the builder.
		 */
		public String toSPIBuilderImpl(String className) {
			String paramType = "";
			if(type.equals("T_FLOAT"))
				paramType = "double";
			else if(type.equals("T_STRING"))
				paramType = "const std::wstring&";
			else
				throw new RuntimeException("Type '" + type + "'not handled yet!");
			
			StringBuilder s = new StringBuilder();
			s.append("void " + className + "::" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(" + paramType + " /*val*/) {\n");
			s.append("\tthrow(util::RuntimeErrorST(\"not implemented yet.\"));\n");
			s.append("}");
			
			return s.toString();
		}
		
	};
	/**
	 * One entry per shader key, filled by analyzeBuiltinMethods. Its order fixes the ShaderKeys
	 * enum values and the mShaderKeyData rows. It stays null until analysis has run.
	 */
	private List<ShaderKeyEntry> shaderKeyData = null;
	/**
	 * Maps one CGA attribute name to the shader key that stores it and to the element slot within
	 * that key's array. Several entries may share one ShaderKeyEntry; for example ambient.r,
	 * ambient.g and ambient.b all point at ambientColor with slots 0, 1 and 2.
	 */
	private class CGANameEntry {
		/**
		 * CGA attribute name without the material prefix, e.g. "ambient.r"
		 */
		String cgaName;
		/**
		 * Corresponding shader key.
		 */
		ShaderKeyEntry shaderKeyEntry;
		/**
		 * Index into the FloatVector (or StringVector)
		 */
		int index;	
		
		public CGANameEntry(String cgaName, ShaderKeyEntry shaderKeyEntry, int index) {
			this.cgaName = cgaName;
			this.shaderKeyEntry = shaderKeyEntry;
			this.index = index;
		}
				
		/**
		 * e.g. CGA_AMBIENT_R
		 * @return
		 */
		public String toEnum() {
			// These constants index mCGANameMaps, whose rows are written from cgaNames in the same
			// order.
			return new String("CGA_" + cgaName.toUpperCase().replace('.','_')); 
		}
		
		/**
		 * Returns C++ code to initialize the CGANameMap struct for this value.
		 * @return
		 */
		
		public String toStruct() {
			// Row of mCGANameMaps, read back in C++ as mShaderKey and mIndex. For ambient.g this
			// gives { SK_AMBIENTCOLOR, T_FLOAT_ARRAY, 1 }.
			return new String("{ " + shaderKeyEntry.toEnum() + ", " + 
					shaderKeyEntry.type + ", " + 
					index +
					" }");
		}
		
		/**
		 * Returns the static C++ getter(s) which read this attribute from a util::Material.
		 * @return
		 */
		public String toUtilGetterImpl() {
			// Every generated getter resolves its slot in two steps: the CGANames enum picks the
			// mCGANameMaps row, and that row's mShaderKey picks the key in mCoreKeys. Array types
			// then index the returned array with mIndex. The shader getter is always named shader
			// and reads the material's shader object instead of a keyed value.
			StringBuilder sb = new StringBuilder();
			if(shaderKeyEntry.type.equals("T_FLOAT")) {
				sb.append("\tstatic double " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(const util::Material& mat) {\n" );
				sb.append("\t\treturn mat.getFloat(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey]);\n");
				sb.append("\t}\n");
			} else if(shaderKeyEntry.type.equals("T_FLOAT_ARRAY")) {
				sb.append("\tstatic double " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(const util::Material& mat) {\n" );
				sb.append("\t\treturn mat.getFloatArray(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey])[mCGANameMaps[" + toEnum() + "].mIndex];\n");
				sb.append("\t}\n");
			} else if(shaderKeyEntry.type.equals("T_STRING")) {
				sb.append("\tstatic const std::wstring& " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(const util::Material& mat) {\n" );
				sb.append("\t\treturn mat.getString(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey]);\n");
				sb.append("\t}\n");
			} else if(shaderKeyEntry.type.equals("T_SHADER")) {
				sb.append("\tstatic const util::Shader& shader(const util::Material& mat) {\n" );
				sb.append("\t\treturn mat.getShader();\n");
				sb.append("\t}\n");
			}
			else if(shaderKeyEntry.type.equals("T_TEXTURE_ARRAY")) {
				sb.append("\tstatic util::ConstTexturePtr " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(const util::Material& mat) {\n" );
				sb.append("\t\treturn mat.getTextureArray(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey])[mCGANameMaps[" + toEnum() + "].mIndex];\n");
				sb.append("\t}\n");
				// name resolve access.
				sb.append("\tstatic const std::wstring& " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "ResolveMapKey(const util::Material& mat) {\n" );
				sb.append("\t\treturn mat.getStringArray(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey])[mCGANameMaps[" + toEnum() + "].mIndex];\n");
				sb.append("\t}\n");
			}
			else
				throw new RuntimeException("Type '" + shaderKeyEntry.type + "'not handled yet!");
			
			return sb.toString();
		}
		
		/**
		 * Returns the static C++ setter which writes this attribute into a util::Material.
		 * @return
		 */
		public String toUtilSetterImpl() {
			// Array types pass mIndex so the setter addresses one element of the shared array,
			// such as the green value of ambient.g, and not the whole tuple.
			StringBuilder sb = new StringBuilder();
			if(shaderKeyEntry.type.equals("T_FLOAT")) {
				sb.append("\tstatic void " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(util::Material& mat, double val) {\n" );
				sb.append("\t\tmat.setFloat(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey], val);\n");
				sb.append("\t}\n");
			} else if(shaderKeyEntry.type.equals("T_FLOAT_ARRAY")) {
				sb.append("\tstatic void " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(util::Material& mat, double val) {\n" );
				sb.append("\t\tmat.setFloatArrayItem(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey], mCGANameMaps[" + toEnum() + "].mIndex, val);\n");
				sb.append("\t}\n");
			} else if(shaderKeyEntry.type.equals("T_STRING")) {
				sb.append("\tstatic void " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(util::Material& mat, const std::wstring& val) {\n" );
				sb.append("\t\tmat.setString(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey], val);\n");
				sb.append("\t}\n");
			} else if(shaderKeyEntry.type.equals("T_SHADER")) {
				// A shader name is changed by copying the shader, renaming the copy and rebuilding
				// the material from the old material and the new shader, and then assigning the
				// result back to mat.
				sb.append("\tstatic void " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(util::Material& mat, const std::wstring& val) {\n" );
				sb.append("\t\tutil::Shader shd = mat.getShader();\n");
				sb.append("\t\tshd.setName(val);\n");
				sb.append("\t\tmat = util::Material(mat, shd);\n");
				sb.append("\t}\n");
			}
			else if(shaderKeyEntry.type.equals("T_TEXTURE_ARRAY")) {
				// The resolve map key is stored with the texture at the same slot, which is what
				// the ResolveMapKey getter above reads back.
				sb.append("\tstatic void " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(util::Material& mat, util::ConstTexturePtr val, const std::wstring& resolveMapKey) {\n" );
				sb.append("\t\tmat.setTextureArrayItem(mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey], mCGANameMaps[" + toEnum() + "].mIndex, val, resolveMapKey);\n");
				sb.append("\t}\n");
			}
			else
				throw new RuntimeException("Type '" + shaderKeyEntry.type + "'not handled yet!");
			
			return sb.toString();
		}
		
		/*
		 * name with underline instead of dots
		 * @return
		 */
		public String toSPIGetterDecl() {
			
			// Textures and shaders are exposed through the interface as wide strings: the resolve
			// map key for textures and the shader name for shaders, as toSPIGetterImpl shows.
			String returnType = "";
			if(shaderKeyEntry.type.equals("T_FLOAT") || shaderKeyEntry.type.equals("T_FLOAT_ARRAY"))
				returnType = "double";
			else if(shaderKeyEntry.type.equals("T_STRING") || shaderKeyEntry.type.equals("T_SHADER") || shaderKeyEntry.type.equals("T_TEXTURE_ARRAY"))
				returnType = "const std::wstring&";
			else
				throw new RuntimeException("Type '" + shaderKeyEntry.type + "'not handled yet!");
			
			return new String("virtual " + returnType + " " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "() const");
			
		}
		
		/*
		* Returns the C++ getter definition of the given class which forwards to CoreMatAccess.
		* @return
		*/
		public String toSPIGetterImpl(String className) {
			// Forwards to the CoreMatAccess getter of the same converted name on mCoreMaterial.
			// The suffix appends .getName() for shaders so that a string is returned, not the
			// shader object.
			String returnType = "";
			String suffix = "";
			if(shaderKeyEntry.type.equals("T_FLOAT") || shaderKeyEntry.type.equals("T_FLOAT_ARRAY"))
				returnType = "double";
			else if(shaderKeyEntry.type.equals("T_STRING"))
				returnType = "const std::wstring&";
			else if(shaderKeyEntry.type.equals("T_SHADER")) {
				returnType = "const std::wstring&";
				suffix = ".getName()";
			}
			else if(shaderKeyEntry.type.equals("T_TEXTURE_ARRAY"))
				// texture attributes return the key the texture was resolved from
				return new String("const std::wstring& " + className + "::" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "() const {\n" +
						"\treturn CoreMatAccess::" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "ResolveMapKey(mCoreMaterial);\n" +
						"}");
			else
				throw new RuntimeException("Type '" + shaderKeyEntry.type + "'not handled yet!");
			
			return new String(returnType + " " + className + "::" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "() const {\n" +
					"\treturn CoreMatAccess::" +
					CPPGeneratorUtils.fromCGAtoC(cgaName) + "(mCoreMaterial)" + suffix + ";\n"+ 
					"}");
			
		}
		
		/**
		 * Texture attributes get no per-name setter (null). The generated setBuiltinString rejects
		 * their keys with a domain_error instead; see collectBlockedSetterStringKeys. Shader names
		 * are set as plain strings.
		 */
		public String toSPISetterDecl() {
			
			String paramType = "";
			if(shaderKeyEntry.type.equals("T_FLOAT") || shaderKeyEntry.type.equals("T_FLOAT_ARRAY"))
				paramType = "double";
			else if(shaderKeyEntry.type.equals("T_STRING") || shaderKeyEntry.type.equals("T_SHADER"))
				paramType = "const std::wstring&";
			else if(shaderKeyEntry.type.equals("T_TEXTURE_ARRAY"))
				return null;
			else
				throw new RuntimeException("Type '" + shaderKeyEntry.type + "'not handled yet!");
			
			return new String("virtual void " + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(" + paramType + " val)");
		}
		
		/**
		 * Uses the same type rules as toSPISetterDecl, so each declaration written has a matching
		 * definition.
		 */
		public String toSPISetterImpl(String className) {
			String paramType = "";
			if(shaderKeyEntry.type.equals("T_FLOAT") || shaderKeyEntry.type.equals("T_FLOAT_ARRAY"))
				paramType = "double";
			else if(shaderKeyEntry.type.equals("T_STRING") || shaderKeyEntry.type.equals("T_SHADER"))
				paramType = "const std::wstring&";
			else if(shaderKeyEntry.type.equals("T_TEXTURE_ARRAY"))
				return null;
			else
				throw new RuntimeException("Type '" + shaderKeyEntry.type + "'not handled yet!");
			
			// The value goes straight to the static CoreMatAccess setter, which picks the key and
			// slot.
			return new String("void " + className + "::" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(" + paramType + " val) {\n" + 
					// just dispatch it...
					"\tCoreMatAccess::" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(mCoreMaterial, val);\n"+ 
					"}");
		
		}
		
		/**
		 * Builder variant that forwards the value to mMaterial's setter of the same name. Textures
		 * again return null.
		 */
		public String toSPIBuilderImpl(String className) {
			String paramType = "";
			if(shaderKeyEntry.type.equals("T_FLOAT") || shaderKeyEntry.type.equals("T_FLOAT_ARRAY"))
				paramType = "double";
			else if(shaderKeyEntry.type.equals("T_STRING") || shaderKeyEntry.type.equals("T_SHADER"))
				paramType = "const std::wstring&";
			else if(shaderKeyEntry.type.equals("T_TEXTURE_ARRAY"))
				return null;
			else
				throw new RuntimeException("Type '" + shaderKeyEntry.type + "'not handled yet!");
			
			return new String("void " + className + "::" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(" + paramType + " val) {\n" + 
					// just dispatch it...
					"\tmMaterial->" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "(val);\n"+ 
					"}");
			
		}
		
		/*
		* Returns the Processor getter which reads the attribute value from the
		* material of the current shape (or of its first mesh).
		* @return
		*/ 
		public String toProcessorGetter() {
			// Each getter dereferences the top of mShapeStack. selectMaterial chooses between the
			// shape's material and the material of mesh 0, given the key and slot from the
			// shaderKey_ and shaderArrayIndex_ accessors written by toKeyGetter and
			// toArrayIndexGetter.
			StringBuilder sb = new StringBuilder();
			
			if(shaderKeyEntry.type.equals("T_FLOAT") || shaderKeyEntry.type.equals("T_FLOAT_ARRAY") ) {
				sb.append("double Processor::material_" + cgaName.replace('.','_') + "() {\n");
				sb.append("\tShape& curShape = *mShapeStack.top();\n");
				// Names use the CGA name with dots replaced, e.g. material_ambient_r reads
				// CoreMatAccess::ambient_r from the selected material.
				sb.append("\treturn CoreMatAccess::" + cgaName.replace('.','_') + 
						"(selectMaterial<double>(curShape.getMaterial(), curShape.getGeometry().getMesh(0).getMaterial(), CoreMatAccess::shaderKey_" + cgaName.replace('.','_') + 
						"(), CoreMatAccess::shaderArrayIndex_" + cgaName.replace('.','_') + "() ));\n");
				sb.append("}\n");
			}
			else if(shaderKeyEntry.type.equals("T_STRING") ) {
				sb.append("boost::shared_ptr<std::wstring> Processor::material_" + cgaName.replace('.','_') + "() {\n");
				sb.append("\tShape& curShape = *mShapeStack.top();\n");
				// String results are copied into a new heap string owned by the returned shared
				// pointer.
				sb.append("\treturn boost::shared_ptr<std::wstring>(new std::wstring(CoreMatAccess::" + cgaName.replace('.','_') + 
						"(selectMaterial<std::wstring>(curShape.getMaterial(), curShape.getGeometry().getMesh(0).getMaterial(), CoreMatAccess::shaderKey_" + cgaName.replace('.','_') + 
						"(), CoreMatAccess::shaderArrayIndex_" + cgaName.replace('.','_') + "() ))));\n");
				sb.append("}\n");
			} 
			else if (shaderKeyEntry.type.equals("T_SHADER")) {
				sb.append("boost::shared_ptr<std::wstring> Processor::material_" + cgaName.replace('.','_') + "() {\n");
				sb.append("\tShape& curShape = *mShapeStack.top();\n");
				// the shader name is taken from the shape material directly
				sb.append("\treturn boost::shared_ptr<std::wstring>(new std::wstring(curShape.getMaterial().getShader().getName()));\n");
				sb.append("}\n");
			} else if(shaderKeyEntry.type.equals("T_TEXTURE_ARRAY") ) {
				sb.append("boost::shared_ptr<std::wstring> Processor::material_" + cgaName.replace('.','_') + "() {\n");
				sb.append("\tShape& curShape = *mShapeStack.top();\n");
				// Texture attributes return a key, not the texture, so the getter first picks the
				// material and reads its texture to test for the builtin placeholder.
				sb.append("\tconst util::Material& selMat = selectMaterial<util::MaterialTypes::Texture>(curShape.getMaterial(), curShape.getGeometry().getMesh(0).getMaterial(),");
				sb.append(" CoreMatAccess::shaderKey_" + cgaName.replace('.','_') + 
						"(), CoreMatAccess::shaderArrayIndex_" + cgaName.replace('.','_') + "() );\n");
				sb.append("\tutil::ConstTexturePtr tex = CoreMatAccess::" + cgaName.replace('.','_') + "(selMat);\n");
				// for the "unknown texture" its name is taken as CGA value
				sb.append("\tif(tex->getName().compare(L\"builtin:unknowntexture.png\") == 0) return boost::make_shared<std::wstring>(tex->getName());\n");				
				// Otherwise the result is the resolve map key stored at this entry's slot. Here
				// the slot is written in as a literal instead of being read through
				// shaderArrayIndex_.
				sb.append("\tconst std::wstring& key = selMat.getStringArrayItem(CoreMatAccess::shaderKey_" + cgaName.replace('.','_') + 
						"(), " + index + ");\n");
				sb.append("\treturn boost::make_shared<std::wstring>(key);\n");
				sb.append("}\n");
				
			} else
				throw new RuntimeException("Type '" + shaderKeyEntry.type + "'not handled yet!");
			
			return sb.toString();
		}
		
		/**
		 * Emits shaderKey_ plus the converted name, which returns the mCoreKeys slot of this
		 * attribute's key. It goes into the CoreMatAccess header and is called by the processor
		 * getters.
		 */
		public String toKeyGetter() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("\tstatic size_t shaderKey_" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "() {\n" );
			sb.append("\t\treturn mCoreKeys[mCGANameMaps[" + toEnum() + "].mShaderKey];\n");
			sb.append("\t}\n");
			
			return sb.toString();
		}
		
		/**
		 * Emits shaderArrayIndex_ plus the converted name, which returns the stored slot: 0 for
		 * non-array keys.
		 */
		public String toArrayIndexGetter() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("\tstatic size_t shaderArrayIndex_" + CPPGeneratorUtils.fromCGAtoC(cgaName) + "() {\n" );
			sb.append("\t\treturn  mCGANameMaps[" + toEnum() + "].mIndex;\n");
			sb.append("\t}\n");
			
			return sb.toString();
		}
		
		/**
		 * Registers the setter under the full CGA name with the material prefix put back; for
		 * example material.ambient.r maps to &ambient_r cast to FloatSetFunc. Shader names share
		 * the string setter map. An unknown type yields an empty string rather than an exception.
		 */
		public String toKey2SetterInit() {
			StringBuilder sb = new StringBuilder();
			if(shaderKeyEntry.type.equals("T_FLOAT") || shaderKeyEntry.type.equals("T_FLOAT_ARRAY")) {
				sb.append("mKey2FloatSetter[L\"material." + cgaName + "\"] = " + "static_cast<FloatSetFunc>(&" );
				sb.append(cgaName.replace('.','_') + ");");
			} else if(shaderKeyEntry.type.equals("T_STRING")) {
				sb.append("mKey2StringSetter[L\"material." + cgaName + "\"] = " + "static_cast<StringSetFunc>(&" );
				sb.append(cgaName.replace('.','_') + ");");
			}
			else if(shaderKeyEntry.type.equals("T_SHADER")) {
				sb.append("mKey2StringSetter[L\"material." + cgaName + "\"] = " + "static_cast<StringSetFunc>(&" );
				sb.append(cgaName.replace('.','_') + ");");
			}
			else if(shaderKeyEntry.type.equals("T_TEXTURE_ARRAY")) {
				sb.append("mKey2TextureSetter[L\"material." + cgaName + "\"] = " + "static_cast<TextureSetFunc>(&" );
				sb.append(cgaName.replace('.','_') + ");");
			}
			return sb.toString();
		}
		
	}
	
	
	
	/**
	 * One entry per CGA material attribute: float names first, then string names, each group in
	 * sorted order. This order fixes the CGANames enum and the mCGANameMaps rows.
	 */
	private List<CGANameEntry> cgaNames = null;
	
	private final Class<?> builtins;
	private final File dir;
	/**
	 * Matched as a substring of each annotation's toString, so any annotation whose text contains
	 * it counts.
	 */
	private final String SHAPEATTRANNOTATIONNAME = "ShapeAttr";
	/**
	 * Only names containing this prefix are kept. The prefix is later cut off by its length, so
	 * names must also start with it.
	 */
	private final String MATERIALPREFIX = "material.";
	/**
	 * A string attribute whose name contains map is treated as a texture; this test runs before
	 * the shader test.
	 */
	private final String TEXTURESTRINGATTRIDENTIFIER = "map";
	private final String SHADERSTRINGATTRIDENTIFIER = "shader";
	private final String ATTRIBUTE_TO_SKIP = "material.color.rgb";
	/**
	 * Pairs of CGA tuple name and shader key: an even index holds the CGA name and the next index
	 * its shader key. analyzeBuiltinMethods applies the pairs as string replacements, and
	 * findMatchingShaderKey matches CGA names that start with the even entry plus a dot.
	 */
	private final String[] CGA_TO_SHADER_COLOR_TUPLES_MAP = { "color", "diffuseColor",
			"ambient", "ambientColor",
			"specular", "specularColor" };
	
	/**
	 * CGA texture names that share the single diffuseMap key. A name's position in this array is
	 * its slot, and the array length, here 2, is the diffuseMap array size.
	 */
	private final String[] CGA_TO_DIFFUSEMAP_MAPS = { "colormap", "dirtmap" };
	
	/**
	 * Pairs that map a CGA name to a differently named shader key, read two at a time: color.a
	 * resolves to the opacity key.
	 */
	private final String[] REDUNDAND_CGA_TO_SHADER_MAPS = { "color.a", "opacity" };
	
			
	private final String SPITEXTURECLASS = "TexturePtr";
	
	
	/**
	 * Analysis runs here so the lists are ready before any generate call. Calling
	 * analyzeBuiltinMethods again afterwards throws.
	 */
	public CPPIfGeneratorMaterial(Class<?> builtins, File dir) throws ClassNotFoundException {
		this.builtins = builtins;
		this.dir = dir;
		
		// collect the information
		analyzeBuiltinMethods();
	}
	
	/**
	 * Needs sorted names, so that a tuple's components sit next to each other in alphabetic order:
	 * .b before .g before .r, and .rw before .su, .sv, .tu, .tv. For [ambient.b, ambient.g,
	 * ambient.r, opacity] it gives the colour tuple ambient and the plain float opacity. An
	 * incomplete tuple leaves its names as plain floats. Lookups past the end read as empty
	 * strings, so the checks fail instead of throwing.
	 */
	private static void classifyCGAFloatNames(final String[] names, List<String> plainFloatNames, List<String> colorTupleNames, List<String> textureTrafoTupleNames) {			
		for(int i=0; i<names.length; ++i) {
			//*.rg? check if all 3 names are in there, remove them and build one name for em
			// we test on 'b' because we sorted before! :)			
			if(names[i].endsWith(".b")) { 
				String first = (i+1 < names.length) ? names[i+1] : "";
				String second = (i+2 < names.length) ? names[i+2] : "";
				if( first.endsWith(".g") &&
					second.endsWith(".r") ) {
					// Cuts the two-character .b suffix to get the tuple's base name.
					colorTupleNames.add(names[i].substring(0, names[i].length()-2));
					i+=2; //skip 3 elements...
					continue;
				}
			}
			//*.S/Txxx? check if all 5 names are in there, remove them and build one name for em
			// we test on 'rw' because we sorted before! :)			
			else if(names[i].endsWith(".rw")) {
				final int N = 5;
				String ext1 = (i+1 < names.length) ? names[i+1] : "";
				String ext2 = (i+2 < names.length) ? names[i+2] : "";
				String ext3 = (i+3 < names.length) ? names[i+3] : "";
				String ext4 = (i+4 < names.length) ? names[i+4] : "";
				if(ext1.endsWith(".su") &&
				   ext2.endsWith(".sv") &&
				   ext3.endsWith(".tu") &&
				   ext4.endsWith(".tv")
				  ) {
					// Cuts the three-character .rw suffix to get the transform's base name.
					textureTrafoTupleNames.add(names[i].substring(0, names[i].length()-3));
					// Adding 4, plus the loop's own increment, moves past all five components.
					i += N-1;
					continue;
				}
			}
			plainFloatNames.add(names[i]);
		}		
	}
	
	
	/**
	 * Each writer below opens its own file under dir, reading the lists the constructor filled.
	 * mkdirs creates only dir and its parents; the nested folders the writers use, prtx/generated,
	 * core/prtx/generated and core/spu/generated, must already exist, or PrintWriter throws
	 * FileNotFoundException.
	 */
	public void generate() throws IOException, ClassNotFoundException {				
		if(dir.exists() && (dir.isDirectory() == false))
			throw new IOException("'" + dir + "' is not a directory.");
		
		dir.mkdirs(); 
		
		// C++ for SPIBuiltins class
		{	
			generateSPIBuiltinsHeader();
			generateSPIBuiltinsImplementation();
			generateSPIBuiltinsGettersDeclarationSnippet();
			generateSPIBuiltinsSettersDeclarationSnippet();
			generateSPIBuiltinsImplImplementation();
		}
		
		// C++ for CoreAccess class with static getter functions and some mapping code.
		{
			generateCoreAccessHeader();
			generateCoreAccessImplementation();
		}
		{
			generateProcessorGetterBodies();
		}
		
		
	}

	/**
	 * Public, so it can be called on its own, which is why it repeats the directory check. It
	 * copies the whole bundled template and then appends one material_ getter per CGA name.
	 */
	public void generateProcessorGetterBodies() throws IOException, ClassNotFoundException {
		
		if(dir.exists() && (dir.isDirectory() == false))
			throw new IOException("'" + dir + "' is not a directory.");
		
		dir.mkdirs(); 
		
		PrintWriter pw = new PrintWriter(new File( dir,"core/spu/generated/ProcessorBuiltinsMaterial.cpp" ) );
		// Templates are read from the plugin bundle through FileLocator, not from the file system.
		BufferedReader r = new BufferedReader(new InputStreamReader(FileLocator.openStream(Activator.getDefault().getBundle(), new Path("code_snippets/ProcessorBuiltinsMaterial_cpp"), false)));
		
		CPPGeneratorUtils.writeHeader(pw);
		
		String line = null;
		while( (line = r.readLine()) != null ) {
			pw.println(line);
		}
		
		pw.println();
		
		// implement the getters for the cga values...
		for(CGANameEntry entry : cgaNames) {
			pw.println(entry.toProcessorGetter());
		}
		
		r.close();
		pw.close();
	}
	
	
	/**
	 * The template must contain the //$GENERATED_GETTERS and //$GENERATED_SETTERS lines in that
	 * order. Each copy loop ends only when it reads its marker, and the marker line itself is
	 * consumed and not written.
	 */
	void generateSPIBuiltinsHeader() throws FileNotFoundException, IOException {
	
		PrintWriter pw = new PrintWriter(new File( dir,"prtx/generated/BuiltinMaterialAttributes.h" ) );
		BufferedReader r = new BufferedReader(new InputStreamReader(FileLocator.openStream(Activator.getDefault().getBundle(), new Path("code_snippets/BuiltinMaterialAttributes_h"), false)));
		
		CPPGeneratorUtils.writeHeader(pw);
		
		String line = null;
		while( "//$GENERATED_GETTERS".equals(line = r.readLine())==false ) {
				pw.println(line);
		}
		
		// generate the getter
		{
			pw.println("\t// cga attributes");
			{
				// CGA getter declarations are printed without a null check because
				// CGANameEntry.toSPIGetterDecl returns a string for every handled type and throws
				// otherwise.
				for(CGANameEntry entry : cgaNames)
					pw.println("\t" + entry.toSPIGetterDecl() + " = 0;");
			}
			pw.println();
			//default material attributes
			{
				pw.println("\t// default Material keys");
				for(ShaderKeyEntry entry : shaderKeyData) {
					String decl = entry.toSPIGetterDecl();
					if(decl != null)
						pw.println("\t" + decl + " = 0;");
				}
			}
			pw.println();
		}
		
		// copy until next marker
		while( "//$GENERATED_SETTERS".equals(line = r.readLine())==false ) {
			pw.println(line);
		}
		
		// generated setter declarations
		{
			pw.println("\t// cga attributes");
			{
				// Texture CGA names have no setter, so their null declarations are skipped.
				for(CGANameEntry entry : cgaNames) {
					String setter = entry.toSPISetterDecl();
					if(setter != null)
						pw.println("\t" + setter + " = 0;");
				}
			}
			pw.println();
			//default material attributes
			{
				pw.println("\t// default Material keys");
				for(ShaderKeyEntry entry : shaderKeyData) {
					String setter = entry.toSPISetterDecl();
					if(setter != null)
						pw.println("\t" + setter + " = 0;");
				}
			}
			pw.println();
		}
		//copy rest
		while( ( line = r.readLine()) != null ) 
			pw.println(line);
		
		r.close();
		pw.close();		
		
	}
	
	/**
	 * Float keys that the generated getBuiltinFloat answers: CGA names of float and float-array
	 * entries, plus camel-cased T_FLOAT shader keys whose getter declaration is not null.
	 */
	String[] collectAllGetterFloatKeys() {
		List<String> keys = new ArrayList<String>(); 
		for(final CGANameEntry entry : cgaNames) {
			if(entry.shaderKeyEntry.type.equals("T_FLOAT") || entry.shaderKeyEntry.type.equals("T_FLOAT_ARRAY") )
				keys.add(entry.cgaName);
		}
		for(final ShaderKeyEntry key : shaderKeyData) {
			if(key.type.equals("T_FLOAT")) {
				if(key.toSPIGetterDecl() != null) // test if we have disabled the name...
					keys.add(toCamelCase(key.shaderKey));
			}
		}
		return keys.toArray(new String[keys.size()]);
	} 
	
	
	/**
	 * String keys for getBuiltinString: CGA names of string, shader and texture entries, where
	 * textures report their resolve key.
	 */
	String[] collectAllGetterStringKeys() {
		List<String> keys = new ArrayList<String>(); 
		for(final CGANameEntry entry : cgaNames) {
			if(entry.shaderKeyEntry.type.equals("T_STRING") 
				|| entry.shaderKeyEntry.type.equals("T_SHADER") 
				|| entry.shaderKeyEntry.type.equals("T_TEXTURE_ARRAY") 
			  )
				keys.add(entry.cgaName);
		}
		for(final ShaderKeyEntry key : shaderKeyData) {
			if(key.type.equals("T_STRING")) {
				if(key.toSPIGetterDecl() != null) // test if we have disabled the name...
					keys.add(toCamelCase(key.shaderKey));
			}
		}
		return keys.toArray(new String[keys.size()]);
	}
	
	/**
	 * Like the getter list, but shader keys are filtered on the setter declaration, so
	 * setBuiltinFloat only dispatches to names that have a builder setter.
	 */
	String[] collectAllSetterFloatKeys() {
		List<String> keys = new ArrayList<String>(); 
		for(final CGANameEntry entry : cgaNames) {
			if(entry.shaderKeyEntry.type.equals("T_FLOAT") || entry.shaderKeyEntry.type.equals("T_FLOAT_ARRAY") )
				keys.add(entry.cgaName);
		}
		for(final ShaderKeyEntry key : shaderKeyData) {
			if(key.type.equals("T_FLOAT")) {
				if(key.toSPISetterDecl() != null) // test if we have disabled the name...
					keys.add(toCamelCase(key.shaderKey));
			}
		}
		return keys.toArray(new String[keys.size()]);
	}
	
	/**
	 * Texture names are left out because they have no setter; collectBlockedSetterStringKeys lists
	 * them instead.
	 */
	String[] collectAllSetterStringKeys() {
		List<String> skeys = new ArrayList<String>(); 
		for(final CGANameEntry entry : cgaNames) {
			if(entry.shaderKeyEntry.type.equals("T_STRING")  || entry.shaderKeyEntry.type.equals("T_SHADER") )
				skeys.add(entry.cgaName);
		}
		for(final ShaderKeyEntry key : shaderKeyData) {
			if(key.type.equals("T_STRING")) {
				if(key.toSPISetterDecl() != null) // test if we have disabled the name...
					skeys.add(toCamelCase(key.shaderKey));
			}
		}
		return skeys.toArray(new String[skeys.size()]);
	}
	
	/**
	 * Texture CGA names. The generated setBuiltinString throws std::domain_error for these keys
	 * instead of returning false.
	 */
	String[] collectBlockedSetterStringKeys() {
		List<String> tkeys = new ArrayList<String>(); 
		for(final CGANameEntry entry : cgaNames) {
			if(entry.shaderKeyEntry.type.equals("T_TEXTURE_ARRAY") )
				tkeys.add(entry.cgaName);
		}
		return tkeys.toArray(new String[tkeys.size()]);
	}
	
	/**
	 * Computes the key lists once and uses them twice: as the null-terminated FLOAT_ATTR_KEYS and
	 * STRING_ATTR_KEYS arrays, and as compare chains in the lookup functions appended after the
	 * template. For ambient.r the float getter line is if(k.compare(L"ambient.r") == 0) { found =
	 * true; return ambient_r(); }. Unknown keys set found to false and return 0.0 or a static
	 * empty string, which outlives the call because it is returned by reference.
	 */
	void generateSPIBuiltinsImplementation() throws FileNotFoundException, IOException {
		PrintWriter pw = new PrintWriter(new File( dir,"core/prtx/generated/BuiltinMaterialAttributes.cpp" ) );
		BufferedReader r = new BufferedReader(new InputStreamReader(FileLocator.openStream(Activator.getDefault().getBundle(), new Path("code_snippets/BuiltinMaterialAttributes_cpp"), false)));
		
		String[] getterFloatKeys , getterStringKeys , setterFloatKeys , setterStringKeys , blockedSetterStringKeys;
		getterFloatKeys = collectAllGetterFloatKeys();
		getterStringKeys = collectAllGetterStringKeys();
		setterFloatKeys = collectAllSetterFloatKeys();
		setterStringKeys = collectAllSetterStringKeys();
		blockedSetterStringKeys = collectBlockedSetterStringKeys();
		
		CPPGeneratorUtils.writeHeader(pw);
		String line = null;
		// The template must contain the //$GENERATED_STRINGS line, because this loop ends only
		// when it reads it.
		while( "//$GENERATED_STRINGS".equals(line = r.readLine())==false ) {
			pw.println(line);
		}
		
		// print the arrays of strings.
		pw.println("namespace {");
		pw.println();
		// The bool key array holds only its terminating null, matching the getBuiltinBool and
		// setBuiltinBool stubs below, which always report nothing found.
		pw.println("const wchar_t* BOOL_ATTR_KEYS[] = {");
		pw.println("\t0");
		pw.println("};");
		pw.println();
		pw.println("const wchar_t* FLOAT_ATTR_KEYS[] = {");
		for(String k : getterFloatKeys)
			pw.println("\tL\"" + k + "\"," );
		pw.println("\t0");
		pw.println("};");
		pw.println("const wchar_t* STRING_ATTR_KEYS[] = {");
		for(String k : getterStringKeys)
			pw.println("\tL\"" + k + "\"," );
		pw.println("\t0");
		pw.println("};");
		pw.println();
		pw.println("}; // namespace");
				
				
		// now copy the rest of the snippet
		while( ( line = r.readLine()) != null ){
			pw.println(line);
		}
		// The template is copied to its end before the functions are appended, so the lookup
		// definitions follow everything in it.
		r.close();
			
		// ----- start with getter
		pw.println();
		pw.println("namespace prtx {");
		pw.println();
		pw.println("bool BuiltinMaterialAttributes::getBuiltinBool(const std::wstring& /*k*/, bool& found) const {");
		pw.println("\tfound = false;");
		pw.println("\treturn false;");
		pw.println("}");
		pw.println("double BuiltinMaterialAttributes::getBuiltinFloat(const std::wstring& k, bool& found) const {");		
		for(String k : getterFloatKeys)
			pw.println("\tif(k.compare(L\"" + k + "\") == 0) { found = true; return " + k.replace('.','_') + "(); }" );
		pw.println("\tfound = false;");
		pw.println("\treturn 0.0;");
		pw.println("}");
		pw.println();
		pw.println("static std::wstring EmptyString;");
		pw.println();
		pw.println("const std::wstring& BuiltinMaterialAttributes::getBuiltinString(const std::wstring& k, bool& found) const {");
		for(String k : getterStringKeys)
			pw.println("\tif(k.compare(L\"" + k + "\") == 0) { found = true; return " + k.replace('.','_') + "(); }" );
		pw.println("\tfound = false;");
		pw.println("\treturn EmptyString;");
		pw.println("}");
		
		// --- setter
		pw.println();
		pw.println("// ------------- builder");
		
		pw.println();
		pw.println("bool BuiltinMaterialAttributesBuilder::setBuiltinBool(const std::wstring& /*k*/, bool /*val*/) {");
		pw.println("\treturn false;");
		pw.println("}");
		pw.println("bool BuiltinMaterialAttributesBuilder::setBuiltinFloat(const std::wstring& k, double val) {");		
		// Setters call fromCGAtoC(k), while the getters above call k with dots replaced, so both
		// conversions must name methods that exist on the generated classes.
		for(String k : setterFloatKeys)
			pw.println("\tif(k.compare(L\"" + k + "\") == 0) { " + CPPGeneratorUtils.fromCGAtoC(k) + "(val); return true; }" );
		pw.println("\treturn false;");
		pw.println("}");
		pw.println();
		pw.println("bool BuiltinMaterialAttributesBuilder::setBuiltinString(const std::wstring& k, const std::wstring& val) {");
		for(String k : setterStringKeys)
			pw.println("\tif(k.compare(L\"" + k + "\") == 0) { " + CPPGeneratorUtils.fromCGAtoC(k) + "(val); return true; }" );
		// The blocked checks come after the accepted ones. A texture key reaches them because
		// texture names are absent from setterStringKeys.
		for(String k : blockedSetterStringKeys)
			pw.println("\tif(k.compare(L\"" + k + "\") == 0) { throw(std::domain_error(\"Key " + k + " reserved.\")); }" );
		pw.println("\treturn false;");
		pw.println("}");
		pw.println("");		
		pw.println("} // namespace");
		
		pw.close();
	}

	/**
	 * Writes the getter declarations pasted into the implementing class body. It covers the same
	 * set as generateSPIBuiltinsHeader, but without = 0, so they define the interface's pure
	 * virtual getters.
	 */
	void generateSPIBuiltinsGettersDeclarationSnippet() throws FileNotFoundException, IOException {		
		PrintWriter pw = new PrintWriter(new File( dir,"prtx/generated/BuiltinMaterialAttributes_impl_decl.h" ) );		
		CPPGeneratorUtils.writeHeader(pw);
		pw.println("public:");		
		
		pw.println("// cga attributes");
		{
			for(CGANameEntry entry : cgaNames)
				pw.println("\t" + entry.toSPIGetterDecl() + ";");				
		}
		pw.println();
		pw.println("// default Material keys");
		for(ShaderKeyEntry entry : shaderKeyData) {
			String decl = entry.toSPIGetterDecl();
			if(decl != null)
				pw.println("\t" + decl + ";");
		}
		pw.println();
				
		pw.close();		
	}
	
		
	/**
	 * Writes definitions in three groups: MaterialImpl getters, MaterialBuilder methods inside
	 * namespace prtx, then MaterialImpl setters. Only the builder group is wrapped in that
	 * namespace here.
	 */
	void generateSPIBuiltinsImplImplementation() throws FileNotFoundException, IOException {		
		PrintWriter pw = new PrintWriter(new File( dir,"core/prtx/generated/MaterialImplBuiltins.cpp" ) );
		CPPGeneratorUtils.writeHeader(pw);
		pw.println("#include \"core/prtx/MaterialImpl.h\"");
		pw.println("#include \"core/spu/generated/CoreMatAccess.h\"");
		pw.println("#include \"util/Exception.h\"");
		pw.println();
		
		pw.println("\t// cga attributes");
		{
			for(CGANameEntry entry : cgaNames)
				pw.println( entry.toSPIGetterImpl("MaterialImpl") );				
		}
		pw.println();
		pw.println("\t// default Material keys");
		for(ShaderKeyEntry entry : shaderKeyData) {
			String decl = entry.toSPIGetterImpl("MaterialImpl");
			if(decl != null)
				pw.println( decl + ";");
		}
		pw.println();
		
		
		pw.println();
		pw.println("// -------------- builder ---------------");
		pw.println("namespace prtx {");
		pw.println();			
		
		pw.println("\t// cga attributes");
		{
			for(CGANameEntry entry : cgaNames) {
				String impl = entry.toSPIBuilderImpl("MaterialBuilder");
				if(impl != null) 
					pw.println( impl );
			}				
		}
		pw.println();
		pw.println("\t// default Material keys");
		for(ShaderKeyEntry entry : shaderKeyData) {
			String decl = entry.toSPIBuilderImpl("MaterialBuilder");
			if(decl != null)
				pw.println( decl + ";");
		}
		pw.println();
		
		pw.println();
		pw.println("}");		
		
		pw.println();
		pw.println("\t// cga attributes");
		{
			for(CGANameEntry entry : cgaNames) {
				String impl = entry.toSPISetterImpl("MaterialImpl");
				if(impl != null)
					pw.println( impl );
			}				
		}
		pw.println();
		pw.println("\t// default Material keys");
		for(ShaderKeyEntry entry : shaderKeyData) {
			String decl = entry.toSPISetterImpl("MaterialImpl");
			if(decl != null)
				pw.println( decl + ";");
		}
		pw.println();
		pw.close();
	}
	
	/**
	 * Builder-side setter declarations. Texture CGA names are skipped because toSPISetterDecl
	 * returns null for them.
	 */
	void generateSPIBuiltinsSettersDeclarationSnippet() throws FileNotFoundException, IOException {		
		PrintWriter pw = new PrintWriter(new File( dir,"prtx/generated/BuiltinMaterialAttributesBuilder_impl_decl.h" ) );
		CPPGeneratorUtils.writeHeader(pw);
		pw.println("public:");
		for(CGANameEntry entry : cgaNames) {
			if(entry.toSPISetterDecl() != null)
				pw.println("\t" + entry.toSPISetterDecl() + ";");
		}
		pw.println();				
		pw.println("// default Material keys");
		for(ShaderKeyEntry entry : shaderKeyData) {
			String decl = entry.toSPISetterDecl();
			if(decl != null)
				pw.println("\t" + decl + ";");
		}
		pw.println();
				
		pw.close();		
	}

	/**
	 * The ShaderKeys and CGANames enums are written from the same lists, in the same order, as the
	 * mShaderKeyData and mCGANameMaps arrays in generateCoreAccessImplementation. So each enum
	 * value is its row index, and SK_N_KEYS and CGA_N_NAMES equal the row counts. Reordering a
	 * list in only one writer would make every accessor read the wrong row.
	 */
	void generateCoreAccessHeader() throws FileNotFoundException, IOException {
		PrintWriter pw = new PrintWriter(new File( dir,"core/spu/generated/CoreMatAccess.h" ) );
		BufferedReader r = new BufferedReader(new InputStreamReader(FileLocator.openStream(Activator.getDefault().getBundle(), new Path("code_snippets/CoreMatAccess_h"), false)));
		
		CPPGeneratorUtils.writeHeader(pw);
		String line = null;
		// The template must contain //$GENERATED_ENUMS, then //$GENERATED_GETTERS and
		// //$GENERATED_SETTERS, in that order, because each loop ends only on its own marker.
		while( "//$GENERATED_ENUMS".equals(line = r.readLine())==false ) {
			pw.println(line);
		}
		
		// enums
		pw.println("enum ShaderKeys {");
		for(ShaderKeyEntry entry : shaderKeyData)
			pw.println("\t" + entry.toEnum() + ", " );
		pw.println("\tSK_N_KEYS");
		pw.println("};");
		pw.println("enum CGANames {");
		for(CGANameEntry entry : cgaNames)
			pw.println("\t" + entry.toEnum() + ", " );
		pw.println("\tCGA_N_NAMES");
		pw.println("};");
		
		
		// generate the getters
		while( "//$GENERATED_GETTERS".equals(line = r.readLine())==false ) {
			pw.println(line);
		}
				
		// For each CGA name this writes the key accessor, the slot accessor and the typed getter
		// or getters, then the whole-array shader-key getters that are not null.
		for(CGANameEntry entry : cgaNames)
			pw.println(entry.toKeyGetter());
		
		for(CGANameEntry entry : cgaNames)
			pw.println(entry.toArrayIndexGetter());
		
		for(CGANameEntry entry : cgaNames)
			pw.println(entry.toUtilGetterImpl());
		
		for(ShaderKeyEntry entry : shaderKeyData) {
			String s = entry.toUtilGetterImpl();
			if(s != null)
				pw.println(s);
		}
		
		// generate the setters
		while( "//$GENERATED_SETTERS".equals(line = r.readLine())==false ) {
			pw.println(line);
		}
				
		for(CGANameEntry entry : cgaNames)
			pw.println(entry.toUtilSetterImpl());
		
		for(ShaderKeyEntry entry : shaderKeyData) {
			String s = entry.toUtilSetterImpl();
			if(s != null)
				pw.println(s);
		}
			
		//copy rest
		while( ( line = r.readLine()) != null ) 
			pw.println(line);
		
		r.close();
		pw.close();		
	}
	
	/**
	 * Copies the template whole, with no markers. The generated definitions follow it:
	 * initKey2SetterMaps, then the two tables indexed by the header's enums.
	 */
	void generateCoreAccessImplementation() throws FileNotFoundException, IOException {
		PrintWriter pw = new PrintWriter(new File( dir,"core/spu/generated/CoreMatAccess.cpp" ) );
		BufferedReader r = new BufferedReader(new InputStreamReader(FileLocator.openStream(Activator.getDefault().getBundle(), new Path("code_snippets/CoreMatAccess_cpp"), false)));
			
		CPPGeneratorUtils.writeHeader(pw);
		// full file copy...
		String line = null;
		while( ( line = r.readLine()) != null ) {
				pw.println(line);
		}
		
		// generate the map initialization
		pw.println("void CoreMatAccess::initKey2SetterMaps() {");
		for(CGANameEntry entry : cgaNames) {
			String init = entry.toKey2SetterInit();
			pw.println("\t" + init);
		}
		pw.println("};");
		
		// generate definitions					
		pw.println("const CoreMatAccess::ShaderKeyData CoreMatAccess::mShaderKeyData[] = {");
		for(ShaderKeyEntry entry : shaderKeyData)
			pw.println("\t" + entry.toStruct() +"," );
		pw.println("};");
		pw.println("const CoreMatAccess::CGANameEntry CoreMatAccess::mCGANameMaps[] = {");
		for(CGANameEntry entry : cgaNames)
			pw.println("\t" + entry.toStruct() +"," ); 
		pw.println("};");
				
		r.close();
		pw.close();
	}
	
	/**
	 * Collects the material builtin attributes of the builtins class (only the float and string ones) and 
	 * makes them available in the generate() call.
	 */
	public void analyzeBuiltinMethods() {
		// The constructor already runs this method, so any later call throws here.
		if(shaderKeyData != null || cgaNames != null)
			throw new RuntimeException("Already initialized!");
		
		// extract all attributes from the builtins class file
		List<Method> builtinAttrs = new ArrayList<Method>();
		{
			// getDeclaredMethods includes non-public methods but not inherited ones, and its order
			// is not fixed. The sorts below make the output order independent of it.
			for(Method m : builtins.getDeclaredMethods()) {
			 for(Annotation a : m.getAnnotations()) {
				 if(a.toString().contains(SHAPEATTRANNOTATIONNAME)) {
					 String name = CPPGeneratorUtils.toCGAName(m);
					 // Membership is decided by contains, not by a prefix test, and the fully
					 // named colour attribute is left out.
					 if(name.contains(MATERIALPREFIX) && (name.equals(ATTRIBUTE_TO_SKIP)==false ))
						 builtinAttrs.add(m);
				 }
			}
			} // for all methods in java class of engine
		}
		
		
		// extract the float/string methods
		List<String> floatNames = new ArrayList<String>(), stringNames = new ArrayList<String>(), textureStringNames = new ArrayList<String>();
		List<String> plainStringNames = new ArrayList<String>(), shaderStringNames = new ArrayList<String>();
		{
			for(Method m : builtinAttrs) {
				if(m.getReturnType().equals(double.class)) {
					// Cuts the prefix by its length, so material.ambient.r becomes ambient.r.
					floatNames.add(CPPGeneratorUtils.toCGAName(m).substring(MATERIALPREFIX.length()));
				} else if(m.getReturnType().equals(String.class)) {
					String n = CPPGeneratorUtils.toCGAName(m).substring(MATERIALPREFIX.length());
					stringNames.add(n);
					// Texture wins over shader, so a name containing both map and shader is
					// treated as a texture.
					if(n.contains(TEXTURESTRINGATTRIDENTIFIER))
						textureStringNames.add(n);
					else if( n.contains(SHADERSTRINGATTRIDENTIFIER)) 
						shaderStringNames.add(n);
					else
						plainStringNames.add(n);
				} else {
					// Any material attribute returning a type other than double or String aborts
					// the analysis.
					throw new RuntimeException("Return type " + m.getReturnType() + " not supported.");
				}
			}
			// classifyCGAFloatNames needs this sort because it expects tuple components next to
			// each other. The sort also fixes the enum order.
			Collections.sort(floatNames);
			Collections.sort(stringNames);
			Collections.sort(textureStringNames);
			Collections.sort(shaderStringNames);
			Collections.sort(plainStringNames);
		}
		
		// extract the special float values (the RGB color values)
		List<String> colorTupleNames = new ArrayList<String>(), textureTrafoTupleNames = new ArrayList<String>(); // names of the tuples without their component suffix
		List<String> plainFloatNames = new ArrayList<String>();
		{
			// floatNames itself is left unchanged. The tuples only shape shaderKeyData, while
			// every component still gets its own CGA name below.
			classifyCGAFloatNames(floatNames.toArray(new String[0]), plainFloatNames, colorTupleNames, textureTrafoTupleNames);			
		}
		
		// some printout
		{
			// Prints the classification to standard output; this does not change the result.
			System.out.println("CGA Names:");
			System.out.println(" Material float attrs:");
			for(String n : floatNames)
				System.out.println("  " + n);
			
			System.out.println(" Material string attrs:");
			for(String n : stringNames)
				System.out.println("  " + n);
		}
		{
			System.out.println("\nShader Keys:");
			System.out.println(" Shader float keys:");
			for(String n : plainFloatNames)
				System.out.println("  " + n);
			System.out.println(" Shader color tuple keys:");
			for(String n : colorTupleNames)
				System.out.println("  " + n);
			System.out.println(" Shader texture trafo tuple keys:");
			for(String n : textureTrafoTupleNames)
				System.out.println("  " + n);
			System.out.println(" Shader string keys:");
			for(String n : plainStringNames)
				System.out.println("  " + n);
			System.out.println(" Shader shader keys:");
			for(String n : shaderStringNames)
				System.out.println("  " + n);
			System.out.println(" Shader texture keys:");
			for(String n : textureStringNames)
				System.out.println("  " + n);
		}
		
		
		// all shader key data (=all attributes of the materials)
		// do those _before_ the cgaNames, since we need them inside CGANameEntry 
		{
			final String SHADERKEYTYPE_FLOAT = "T_FLOAT";
			final String SHADERKEYTYPE_FLOAT_ARRAY = "T_FLOAT_ARRAY";
			final String SHADERKEYTYPE_STRING = "T_STRING";
			final String SHADERKEYTYPE_SHADER = "T_SHADER";
			final String SHADERKEYTYPE_TEXTURE_ARRAY = "T_TEXTURE_ARRAY";

			shaderKeyData = new ArrayList<ShaderKeyEntry>();
			for(String key : plainFloatNames) {
				// color.a gets no key of its own. findMatchingShaderKey sends it to the opacity
				// key through REDUNDAND_CGA_TO_SHADER_MAPS.
				if(key.equals("color.a"))
						continue;
				shaderKeyData.add(new ShaderKeyEntry(key, SHADERKEYTYPE_FLOAT, 0));
			}
			
			for(String key : colorTupleNames) {
				// Renames the tuple with each pair in turn, e.g. color becomes diffuseColor and
				// specular becomes specularColor. Each pair is a substring replace, so later pairs
				// also see the result of the earlier ones.
				for(int i=0; i<CGA_TO_SHADER_COLOR_TUPLES_MAP.length; i+=2) 
					key = key.replace(CGA_TO_SHADER_COLOR_TUPLES_MAP[i], CGA_TO_SHADER_COLOR_TUPLES_MAP[i+1]);
				shaderKeyData.add(new ShaderKeyEntry(key, SHADERKEYTYPE_FLOAT_ARRAY, 3));
			}
			for(String key : textureTrafoTupleNames) { // texture matrix
				// A texture transform tuple becomes one five-element key named after its base plus
				// Trafo, with slots su, sv, tu, tv and rw at 0 to 4.
				shaderKeyData.add(new ShaderKeyEntry(key+"Trafo", SHADERKEYTYPE_FLOAT_ARRAY, 5));
			}
			for(String key : plainStringNames) {
				shaderKeyData.add(new ShaderKeyEntry(key, SHADERKEYTYPE_STRING, 0));
			}			
			for(String key : shaderStringNames ) {
				shaderKeyData.add(new ShaderKeyEntry(key, SHADERKEYTYPE_SHADER, 0));
			}			
			for(String key : textureStringNames) {
				boolean skip = false;
				// allow mapping one CGA name to multiple shader names
				if(key.equals(CGA_TO_DIFFUSEMAP_MAPS[0])) { // do we have the first one?
					// The first name in CGA_TO_DIFFUSEMAP_MAPS creates the shared diffuseMap key,
					// sized to the list length. The other listed names add no key and rely on that
					// first name being present. Any other texture name gets its own one-element
					// key.
					shaderKeyData.add(new ShaderKeyEntry("diffuseMap", SHADERKEYTYPE_TEXTURE_ARRAY, CGA_TO_DIFFUSEMAP_MAPS.length));
					skip = true;
				}
				else {
					for(int i=1; i< CGA_TO_DIFFUSEMAP_MAPS.length; ++i) {
						if(key.equals(CGA_TO_DIFFUSEMAP_MAPS[i]))
							skip = true;
					}
				}				
				if(!skip)
					shaderKeyData.add(new ShaderKeyEntry(key, SHADERKEYTYPE_TEXTURE_ARRAY, 1));
			}
		}
		

		// # all Material attributes (=all CGA names)
		{
			// Built after shaderKeyData because every entry needs its matching key. The slot comes
			// from the component suffix: for a 3-element key r, g and b give 0, 1 and 2; for a
			// 5-element key su, sv, tu, tv and rw give 0 to 4. Any other suffix throws, and plain
			// keys use 0.
			cgaNames = new ArrayList<CGANameEntry>();
			for(String cgaName : floatNames) {
				ShaderKeyEntry entry = findMatchingShaderKey(cgaName, shaderKeyData);
				if(entry.type.equals("T_FLOAT_ARRAY") && entry.size == 3) {
					if(cgaName.endsWith(".r"))
						cgaNames.add(new CGANameEntry(cgaName, entry, 0));
					else if(cgaName.endsWith(".g"))
						cgaNames.add(new CGANameEntry(cgaName, entry, 1));
					else if(cgaName.endsWith(".b"))
						cgaNames.add(new CGANameEntry(cgaName, entry, 2));
					else throw new RuntimeException("Unexpected color touple suffix!");
				} 
				else if(entry.type.equals("T_FLOAT_ARRAY") && entry.size == 5) {
					if(cgaName.endsWith(".su"))
						cgaNames.add(new CGANameEntry(cgaName, entry, 0));
					else if(cgaName.endsWith(".sv"))
						cgaNames.add(new CGANameEntry(cgaName, entry, 1));
					else if(cgaName.endsWith(".tu"))
						cgaNames.add(new CGANameEntry(cgaName, entry, 2));
					else if(cgaName.endsWith(".tv"))
						cgaNames.add(new CGANameEntry(cgaName, entry, 3));
					else if(cgaName.endsWith(".rw"))
						cgaNames.add(new CGANameEntry(cgaName, entry, 4));
					else 
						throw new RuntimeException("Unexpected texture trafo touple suffix!");
				}
				else {
					cgaNames.add(new CGANameEntry(cgaName, entry, 0));
				}
			}
			// Texture names take their position in CGA_TO_DIFFUSEMAP_MAPS as their slot, so
			// dirtmap gets slot 1 in diffuseMap. Texture names not in that list use slot 0 of
			// their own key.
			for(String cgaName : stringNames) {
				ShaderKeyEntry entry = findMatchingShaderKey(cgaName, shaderKeyData);
				if(entry.type.equals("T_TEXTURE_ARRAY")) {
						boolean found = false;
						for(int i=0; i< CGA_TO_DIFFUSEMAP_MAPS.length; ++i) {
							if(cgaName.equals(CGA_TO_DIFFUSEMAP_MAPS[i])) {
								cgaNames.add(new CGANameEntry(cgaName, entry, i));
								found = true;
								break;
							}
						}
						if(!found)
							cgaNames.add(new CGANameEntry(cgaName, entry, 0));
				}
				else {
					cgaNames.add(new CGANameEntry(cgaName, entry, 0));
				}
			}
		}

	
	}
	
	
	/**
	 * Finds the matching shader key for a cga parameter name.
	 * @param cgaParamName
	 * @return
	 */
	ShaderKeyEntry findMatchingShaderKey(String cgaParamName, final List<ShaderKeyEntry> shaderKeyData) {
		// Searches in three passes, in order of priority: the exact name or a
		// REDUNDAND_CGA_TO_SHADER_MAPS pair, then the diffuseMap group, then colour-tuple and
		// Trafo prefixes. The first match wins, so an exact key always beats a prefix. For
		// example, ambient.g finds nothing in the first two passes and matches ambientColor in the
		// third because it starts with ambient and a dot. No match throws.
		for(ShaderKeyEntry sk : shaderKeyData) {
			if(cgaParamName.equals(sk.shaderKey)) {
				return sk;
			} else {
				// The first of each pair is the CGA name and the second the shader key it is
				// redirected to.
				for(int i=0; i<REDUNDAND_CGA_TO_SHADER_MAPS.length; i+=2) {
					if(cgaParamName.equals(REDUNDAND_CGA_TO_SHADER_MAPS[i]) && sk.shaderKey.equals(REDUNDAND_CGA_TO_SHADER_MAPS[i+1]))  {
						return sk;
					}
				}
			}
		}
		// map more than one CGA name to a single shader key
		for(ShaderKeyEntry sk : shaderKeyData) {
			for(int j=0; j<CGA_TO_DIFFUSEMAP_MAPS.length; ++j) {
				if(cgaParamName.equals(CGA_TO_DIFFUSEMAP_MAPS[j]) && sk.shaderKey.equals("diffuseMap")) {// textureMap variants.
					return sk;					
				} 
			}
		}
		for(ShaderKeyEntry sk : shaderKeyData) {
			for(int i=0; i< CGA_TO_SHADER_COLOR_TUPLES_MAP.length; i+=2) {
				// The dot after the tuple name keeps color from matching a name such as colormap.
				if(cgaParamName.startsWith(CGA_TO_SHADER_COLOR_TUPLES_MAP[i]+".") && sk.shaderKey.equals(CGA_TO_SHADER_COLOR_TUPLES_MAP[i+1])) // it's one of the 'translated' color tuples and we are such an entry
					return sk;
			}
			// A Trafo key matches any CGA name that begins with its base. The test runs key by key
			// in shaderKeyData order, so the first key that passes wins.
			if(sk.shaderKey.endsWith("Trafo") && cgaParamName.startsWith(sk.shaderKey.substring(0, sk.shaderKey.length()-"Trafo".length()) )) { // texture trafo...
				return sk;
			}
			
		}
		throw new RuntimeException("Matching CGA attribute name '" + cgaParamName + "' to shader key failed!");
	}
		
	
	/**
	 * Lower-cases the name and capitalizes the words "color", "map" and "value" (of "bumpvalue"),
	 * e.g. <code>ambientcolor</code> becomes <code>ambientColor</code>.
	 * @param cgaParamName
	 * @return
	 */
	String toCamelCase(String cgaParamName) {
		// Names ending in maptrafo keep the rest lower-case, so colorMapTrafo gives colormapTrafo,
		// with no Color capital. All other names go through the three replacements; for example
		// diffuseMap stays diffuseMap and bumpValue stays bumpValue.
		if(cgaParamName.toLowerCase().endsWith("maptrafo"))
			return cgaParamName.toLowerCase().replace("maptrafo", "mapTrafo");
		return cgaParamName.toLowerCase().replace("color", "Color").replace("map", "Map").replace("bumpvalue", "bumpValue");
	}

	
		
}
