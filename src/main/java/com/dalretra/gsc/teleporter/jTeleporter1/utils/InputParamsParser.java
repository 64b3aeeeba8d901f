package com.dalretra.gsc.teleporter.jTeleporter1.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the command line options. An option is a word starting with '-';
 * the word following it, when it does not start with '-', is its value.
 */
public class InputParamsParser {

	private Map<String, String> m_Params = new HashMap<String, String>();

	public InputParamsParser(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				String strValue = null;
				// A word starting with '-' is never taken as a value, so "-oid -i" gives oid a
				// null value.
				if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					strValue = args[i + 1];
				}
				// A repeated option keeps its last occurrence, even when that one has no value. A
				// word that follows no option is ignored.
				m_Params.put(args[i].substring(1), strValue);
			}
		}
	}

	/**
	 * @return true when the option -name was given
	 */
	public boolean checkExistence(String name) {
		return m_Params.containsKey(name);
	}

	/**
	 * @return the value following the option -name, or null
	 */
	public String getValue(String name) {
		return m_Params.get(name);
	}
}
