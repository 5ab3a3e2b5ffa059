package com.procedural.cityengine.version;

/**
 * The folders of a project that the compiler knows by name; toString() gives the folder name.
 */
public enum CEFolder {
	RULES("rules");

	private final String name;

	private CEFolder(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Gives the folder name "rules", not the constant name RULES.
		return name;
	}
}
