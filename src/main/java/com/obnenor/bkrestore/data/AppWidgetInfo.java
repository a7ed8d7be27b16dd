/*
 * Collects the parsed h, p and g elements into three lists in the order they are added. That order
 * matters, because a g element refers to hosts and providers by their index, written as text.
 * getAssociatedWidgets matches a launcher's position against g.h and looks up the provider by g.p.
 * clean then drops hosts with no app, and the remaining hosts keep their position.
 */
package com.obnenor.bkrestore.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What a backup's appwidgets.xml holds: the widget hosts (h, the launchers), the widget providers
 * (p) and the placed widgets (g), where g.h is a host's index among the h elements and g.p a
 * provider's index among the p elements.
 */
public class AppWidgetInfo {

	/** A home screen that can be restored, with the app found for it in the backup. */
	public static class Launcher {
		public String name;
		public RestoreAppEntry apk;
		/** The host's index among the h elements, which g.h refers to. */
		public int position;
	}

	/** A widget's app as found in the backup. */
	public static class Widget {
		public RestoreAppEntry apk;
	}

	/** An h element: a widget host. */
	public static class H extends Launcher {
		public String id;
		public String pkg;
	}

	/** A p element: a widget provider, its package and class. */
	public static class P extends Widget {
		public String pkg;
		public String cl;
		public String name;
	}

	/** A g element: one placed widget. */
	public static class G {
		public String h;
		public String id;
		public String p;
	}

	/**
	 * Hosts, in document order until clean removes some.
	 */
	private List<H> launchers = new ArrayList<H>();
	/**
	 * The order must match the p elements, since g.p is used as an index into this list.
	 */
	private List<P> widgets = new ArrayList<P>();
	private List<G> widgetsInfo = new ArrayList<G>();
	/** The backup's ASEC key, for widgets and launchers kept on the SD card. */
	public String asec_key;
	/** The appwidgets.xml entry in the backup. */
	public BackupItem itm;

	public void add(P p) {
		widgets.add(p);
	}

	public void add(H h) {
		launchers.add(h);
	}

	public void add(G g) {
		widgetsInfo.add(g);
	}

	public List<H> getLaunchers() {
		return launchers;
	}

	public List<P> getWidgets() {
		return widgets;
	}

	public List<G> getWidgetsInfo() {
		return widgetsInfo;
	}

	/**
	 * The providers of the widgets placed on the launcher, one per placed widget.
	 */
	public List<P> getAssociatedWidgets(Launcher l) {
		List<P> d = new ArrayList<P>();
		for (G g : widgetsInfo) {
			// The comparison is on strings, so g.h must be the plain decimal index: position 2
			// matches "2" but not "02". g entries without a p are skipped. A provider placed
			// several times is added once per placement.
			if (g.p != null && (l.position + "").equals(g.h))
				d.add(widgets.get(Integer.parseInt(g.p)));
		}
		return d;
	}

	/**
	 * Drops the hosts whose app was not found in the backup, since only the others can be
	 * restored; position keeps each remaining host's link to its widgets.
	 */
	public void clean() {
		for (Iterator<H> i = launchers.iterator(); i.hasNext(); ) {
			// Removing through the iterator avoids ConcurrentModificationException while the list
			// is walked.
			if (i.next().apk == null)
				i.remove();
		}
	}
}
