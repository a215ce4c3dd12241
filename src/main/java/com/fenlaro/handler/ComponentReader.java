package com.fenlaro.handler;

import com.redbend.app.Event;

import java.util.Vector;

/**
 * Reads the update components that a download-confirm event names: its DMA_VAR_DP_COMPONENTS
 * variable, one component name a line.
 */
public class ComponentReader {

	public static class Component {
		public String name;
	}

	/**
	 * Null when the event names no components; skipEmpty leaves out blank lines.
	 */
	public static Vector<Component> read(Event event, boolean skipEmpty) {
		byte[] raw = event.getVarStrValue("DMA_VAR_DP_COMPONENTS");
		if (raw == null)
			return null;
		Vector<Component> components = new Vector<Component>();
		for (String line : new String(raw).split("\n")) {
			if (skipEmpty && line.trim().length() == 0)
				continue;
			Component component = new Component();
			component.name = line.trim();
			components.add(component);
		}
		return components;
	}
}
