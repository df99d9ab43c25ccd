import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
public class FileBrowser {
	public boolean onlybrowse;
	public FileBrowser(Display display, Displayable nextdisplay) {}
	public String browseFile(boolean folder) { return null; }
	public void writeFile(DataInputStream in, int size, String name) {}
}
