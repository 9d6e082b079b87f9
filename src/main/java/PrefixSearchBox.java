/*
 * Lets the user type a prefix of up to 8 characters and selects the first entry of the given list
 * that starts with it. An error form is shown when no entry matches.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PrefixSearchBox extends TextBox implements CommandListener {

	List list;

	PrefixSearchBox(List list) {

		super("Въведете префикс", "", 8, TextField.ANY);
		this.list = list;
		setCommandListener(this);
		addCommand(GeoNavigator.searchCommand);
		addCommand(GeoNavigator.backCommand);
		Display.getDisplay(GeoNavigator.getInstance()).setCurrent(this);
	}

	public final void commandAction(Command c, Displayable s) {
		
		GeoNavigator navigator = GeoNavigator.getInstance();
		
		if (c == GeoNavigator.searchCommand) {

			String prefix = getString();
			int numberOfEntries = list.size();
			
			// Entries are scanned in list order, so the first match wins; an empty prefix matches
			// entry 0.
			for (int i = 0; i < numberOfEntries; ++i) {
				
				if (list.getString(i).startsWith(prefix)) {
				
					list.setSelectedIndex(i, true);
					Display.getDisplay(navigator).setCurrent(list);
					return;
				}
			}

			new AboutForm("грешка", "не е открито", navigator);
		} else
			Display.getDisplay(navigator).setCurrent(list);
	}
}
