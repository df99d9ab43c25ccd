import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lets the user walk the file system roots and folders in a list. It runs in a worker thread (a
 * DCC), which waits there for the choice the user makes on the UI thread.
 */
public class FileBrowser implements CommandListener {
	/**
	 * Only look around: picking a file does nothing, Back from the roots ends.
	 */
	public boolean onlybrowse = false;

	private static final String UP = "..", HERE = ".";

	private Display display;

	private Displayable nextdisplay;

	private List list;

	private String choice;

	private Command backCommand = new Command("Back", Command.BACK, 1);

	private Command saveCommand = new Command("Save here", Command.OK, 1);

	public FileBrowser(Display display, Displayable nextdisplay) {
		this.display = display;
		this.nextdisplay = nextdisplay;
	}

	/**
	 * Shows the roots and waits until the user picks a file, or a folder with Save here when folder
	 * is true. Returns its path, e.g. "/c/dir/file.txt" or "/c/dir/", or null when the user went
	 * back from the roots. nextdisplay is shown at the end.
	 */
	public String browseFile(boolean folder) throws IOException {
		String path = "/";
		try {
			while (true) {
				list = new List(path, List.IMPLICIT);
				Enumeration e;
				if (path.equals("/")) {
					e = FileSystemRegistry.listRoots();
				} else {
					list.append(UP, null);
					if (folder) {
						list.addCommand(saveCommand);
					}
					FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
					e = fc.list();
					fc.close();
				}
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					if (!folder || name.endsWith("/")) {
						list.append(name, null);
					}
				}
				list.addCommand(backCommand);
				list.setCommandListener(this);
				String c;
				do {
					c = waitChoice();
				} while (onlybrowse && c != HERE && !c.endsWith("/") && !c.equals(UP));
				if (c == HERE) {
					return path;
				} else if (c.equals(UP)) {
					if (path.equals("/")) {
						return null;
					}
					path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
				} else if (c.endsWith("/")) {
					path += c;
				} else {
					return path + c;
				}
			}
		} finally {
			display.setCurrent(nextdisplay);
		}
	}

	/**
	 * Saves size bytes of in as a file called name in a folder the user picks.
	 */
	public void writeFile(DataInputStream in, int size, String name) throws IOException {
		String folder = browseFile(true);
		if (folder == null) {
			return;
		}
		FileConnection fc = (FileConnection) Connector.open("file://" + folder + name, Connector.READ_WRITE);
		if (fc.exists()) {
			fc.truncate(0);
		} else {
			fc.create();
		}
		OutputStream out = fc.openOutputStream();
		byte[] b = new byte[1024];
		int n;
		while (size > 0 && (n = in.read(b, 0, Math.min(size, b.length))) > 0) {
			out.write(b, 0, n);
			size -= n;
		}
		out.close();
		fc.close();
		if (WLIrc.getConsole() != null) {
			WLIrc.getConsole().writeInfo("File " + name + " saved in " + folder);
		}
	}

	/**
	 * Shows the list and waits for the user's choice: an entry, UP for Back or HERE for Save here.
	 */
	private synchronized String waitChoice() throws IOException {
		choice = null;
		display.setCurrent(list);
		try {
			while (choice == null) {
				wait();
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		return choice;
	}

	public synchronized void commandAction(Command c, Displayable d) {
		if (d != list || (c == List.SELECT_COMMAND && list.getSelectedIndex() < 0)) {
			return;
		}
		if (c == List.SELECT_COMMAND) {
			choice = list.getString(list.getSelectedIndex());
		} else {
			choice = (c == saveCommand) ? HERE : UP;
		}
		notifyAll();
	}
}
