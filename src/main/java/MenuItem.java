import java.util.Vector;

final class MenuItem
{
	int id;
	int action;
	String label;
	MenuItem parent;
	Vector children = new Vector();

	/** Adds a child entry; action is what MenuNavigator.navigate does when it is selected. */
	final void addItem(int i_id, int i_action, String s_label)
	{
		MenuItem m = new MenuItem();
		m.id = i_id;
		m.action = i_action;
		m.label = s_label;
		m.parent = this;
		children.addElement(m);
	}
}
