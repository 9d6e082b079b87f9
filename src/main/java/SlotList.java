/*
 * Lists the names of the filled slots of one category and handles back, search, delete and show
 * commands. Delete is offered only for categories above 28, the route and track lists. After a
 * delete it saves settings and opens a fresh list to show the change.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SlotList extends List implements CommandListener {

	private int pageIndex;

	public SlotList(int slotIndex) {
		super(GeoData.instance.categories[slotIndex].name, List.IMPLICIT);
		pageIndex = slotIndex;
		Category data = GeoData.instance.categories[slotIndex];
		for (int i = 0; i < data.points.length; i++) {
			if (data.points[i] != null) {
				append(data.points[i].name, null);
			}
		}
		setCommandListener(this);
		addCommand(GeoNavigator.backCommand);
		addCommand(GeoNavigator.searchCommand);
		addCommand(GeoNavigator.selectCommand);
		if (slotIndex > 28) {
			addCommand(GeoNavigator.deleteCommand);
		}
		Display.getDisplay(GeoNavigator.getInstance()).setCurrent(this);
	}

	public final void commandAction(Command command, Displayable screen) {
		GeoNavigator navigator = GeoNavigator.getInstance();
		if (command == GeoNavigator.searchCommand)
			new PrefixSearchBox(this);
		else if (command == GeoNavigator.backCommand)
			Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
		else if (getSelectedIndex() == -1)
			return; // empty list: nothing to delete or show
		else if (command == GeoNavigator.deleteCommand) {
			// The list position is used as the array index; later entries then move up one slot
			// and slot 99 is cleared. For example, deleting 2 copies 3 into 2, and so on up to 99
			// into 98.
			int selIndex = getSelectedIndex();
			// shift the following entries up over the removed one
			if (selIndex != 99 && pageIndex > 28) {
				for (int i = selIndex; i < 99; i++) {
					GeoData.instance.categories[pageIndex].points[i] = GeoData.instance.categories[pageIndex].points[i + 1];
				}
			}
			GeoData.instance.categories[pageIndex].points[99] = null;
			// Lowers the route counter for category 29 and the track counter otherwise, keeping
			// PositionForm's next-slot rule in step.
			if (pageIndex == 29)
				GeoData.lastRouteIndex--;
			else
				GeoData.lastTrackIndex--;
			navigator.saveSettings();
			new SlotList(pageIndex);
		} else
			navigator
					.showPoint(GeoData.instance.categories[pageIndex].points[getSelectedIndex()]);
	}
}
