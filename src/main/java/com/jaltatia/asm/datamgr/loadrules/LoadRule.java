package com.jaltatia.asm.datamgr.loadrules;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A rule an application gives a DataMgr about what to load: a key and its values.
 */
public class LoadRule {
	private final String key;
	private final Set<String> values;

	public LoadRule(String key, String... values) {
		this.key = key;
		this.values = new LinkedHashSet<String>(Arrays.asList(values));
	}

	public String getKey() {
		return key;
	}

	public Set<String> getValues() {
		return values;
	}
}
