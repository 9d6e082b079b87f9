/*
 * Shows a form with the given text and, when it loads, a logo image. The form becomes the current
 * screen as soon as it is constructed, and choosing OK returns to the navigator's main screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class AboutForm extends Form implements CommandListener {
	GeoNavigator navigator = GeoNavigator.getInstance();

	AboutForm(String title, String text, GeoNavigator navigator) {
		super(title);
		append(text);
		// A missing or unreadable logo is skipped, so the form still opens with the text alone.
		try{
		append(Image.createImage("/logo.png"));
		}
		catch(IOException ioe){
		}
		setCommandListener(this);
		addCommand(GeoNavigator.okCommand);
		Display.getDisplay(navigator).setCurrent(this);
	}


	public final void commandAction(Command command, Displayable screen) {
		if (command == GeoNavigator.okCommand)
			Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
	}
}
