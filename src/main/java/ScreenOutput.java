/*
 * Builds one chat window: a Form holding a WindowItem that renders messages, with a TextField
 * below it when db.gui_show_textfield is set, otherwise a TextBox opened on demand for input.
 * Input reaches sendData from commandAction (Send) or itemStateChanged (trailing backslash);
 * sendData turns slash commands or plain text into lines queued with irc.writeLine and echoes them
 * through write, which sets the window status and optional timestamp before witem.addText. Each
 * instance joins WLIrc.allwindows, which close and the Windows list use. The fields textbox,
 * dynlist, favlist and delfavlist are non-null only while their screen is open, and commandAction
 * tests them to decide what a List.SELECT_COMMAND, Ok or Cancel means.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * This is a class for input/output graphics or text. This class handles all
 * textmessages.
 * 
 */
public class ScreenOutput implements CommandListener, ItemStateListener, ItemCommandListener {
    protected Display display;
    protected Irc irc;

    protected Database db;

    private final static String CHANGE_NICK = "Change nick";

    private final static String JOIN_CHANNEL = "Join channel";

    private final static String QUERY = "Query";

    /**
     * Non-null only while a TextBox opened by this window is in use; getTextBoxData,
     * setTextBoxData and the Send, Ok and favorites branches read it in preference to wTextField,
     * and sendData and Cancel reset it to null.
     */
    protected TextBox textbox;

    protected Command msgCommand, saveCommand, autoCompleteCommand, deleteCommand,
	    sendCommand, cancelCommand, okCommand;

    protected Command colorCommand, boldCommand, underlineCommand,
            whoisCommand, ctcpCommand, dccCommand, controlCommand,
            namesCommand, closeCommand, topicCommand, backgroudCommand;

    private Command disconnectCommand, windowsCommand, mainMenuCommand;

    protected Form form;

    protected WindowItem witem;

    /**
     * Created only when db.gui_show_textfield is set; otherwise it stays null and all input goes
     * through textbox.
     */
    protected TextField wTextField;

    private String name;

    /**
     * Each list is built when its screen opens and set back to null after a selection, so a null
     * test tells commandAction which list produced a SELECT_COMMAND.
     */
    private List dynlist, favlist, delfavlist;

    protected Command nickCommand, joinCommand, queryCommand;

    /**
     * Set to the requested nick by the Ok branch right after the NICK line is queued.
     */
    protected String changenick = null;

    protected boolean showlist = false;

    protected Vector list;


    private final static String CTCP = "Ctcp";

    private final static String ACTION = "Action";

    private final static String NAMES = "Names";

    private final static String VIEWTOPIC = "View topic";

    private final static String CLOSE = "Close";


    /**
     * Init the screen.
     * 
     * @param display
     *            the display class
     * @param db
     *            the internal data class
     * 
     * @param name
     *            name on the message window
     */
    public ScreenOutput(Display display, Database db, Irc irc, String name,
	    int type) {
        // A Console joins allwindows only when db.debug is nonzero; every other window always
        // joins, so close and the Windows list can find it.
        if (db.debug != 0 || !(this instanceof Console)) {
			WLIrc.allwindows.push(this);
		}

	this.display = display;
	this.name = name;

	this.db = db;
	this.irc = irc;

	// command
	autoCompleteCommand = new Command("Favorites", Command.SCREEN, 2);

	saveCommand = new Command("Save Fav", Command.SCREEN, 3);
	deleteCommand = new Command("Delete Fav", Command.SCREEN, 4);
	sendCommand = new Command("Send", Command.OK, 1);
	cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	okCommand = new Command("Ok", Command.OK, 1);
	colorCommand = new Command("Insert color char", Command.SCREEN, 6);
	boldCommand = new Command("Insert bold char", Command.SCREEN, 6);
	underlineCommand = new Command("Insert Underline char", Command.SCREEN,
		6);
	msgCommand = new Command("Msg", Command.OK, 10);
	windowsCommand = new Command("Windows", Command.SCREEN, 20);
	joinCommand = new Command("Join", Command.SCREEN, 30);
	queryCommand = new Command(QUERY, Command.SCREEN, 40);
	nickCommand = new Command(CHANGE_NICK, Command.SCREEN, 50);
	disconnectCommand = new Command("Disconnect", Command.SCREEN, 70);
	backgroudCommand = new Command("Run in background", Command.SCREEN, 80);

	/* Names */
	whoisCommand = new Command("Whois", Command.SCREEN, 80);
	ctcpCommand = new Command(CTCP, Command.SCREEN, 80);
	dccCommand = new Command("Dcc send", Command.SCREEN, 80);

	controlCommand = new Command("Control", Command.SCREEN, 80);
	mainMenuCommand = new Command("Main Menu", Command.SCREEN, 80);

	/* Topic */
	namesCommand = new Command(NAMES, Command.SCREEN, 500);
	topicCommand = new Command(VIEWTOPIC, Command.SCREEN, 15);
	closeCommand = new Command(CLOSE, Command.SCREEN, 100);
	ctcpCommand = new Command(CTCP, Command.SCREEN, 100);

	form = new Form(null);
	form.setItemStateListener(this);
	// The window item gets the form height minus the text field's preferred height and a further
	// 15 pixels when the field is shown; with a form height of 200 and a field of 30 the item is
	// 155 high.
	int height = form.getHeight();
	if (db.gui_show_textfield) {
	    wTextField = new TextField(null, null, 255, TextField.ANY);
	    wTextField.setLayout(Item.LAYOUT_LEFT);
	    height -= wTextField.getPreferredHeight();
	}

	int h2 = (db.gui_show_textfield) ? 15 : 0;

	// The item receives this window as its owner, and its size is set again so the layout uses the
	// reduced height.
	witem = new WindowItem(name, db, this, form.getWidth(), height - h2);
	witem.setPreferredSize(form.getWidth(), height - h2);

	witem.setItemCommandListener(this);
	witem.headerColor = 0xc8c8ff;

	// Starts the item in the normal chat command set; addWitemNamesCommand switches it to the
	// names set.
	addCommandsWitem();

	witem.setLayout(Item.LAYOUT_CENTER);
	form.append(witem);

	// Appended after the window item, so the input field sits below the messages; Send is its
	// default command.
	if (db.gui_show_textfield) {
	    wTextField.addCommand(sendCommand);
	    wTextField.addCommand(saveCommand);
	    wTextField.addCommand(autoCompleteCommand);
	    wTextField.addCommand(saveCommand);
	    wTextField.addCommand(deleteCommand);
	    wTextField.addCommand(cancelCommand);
	    wTextField.addCommand(colorCommand);
	    wTextField.addCommand(boldCommand);
	    wTextField.addCommand(underlineCommand);
	    wTextField.setDefaultCommand(sendCommand);
	    wTextField.setItemCommandListener(this);
	    form.append(wTextField);
	}
    }

    /**
     * Removes the four names-mode commands and restores the chat commands with Msg as default;
     * queryCommand stays attached in both sets.
     */
    public void addCommandsWitem() {
	witem.removeCommand(whoisCommand);
	witem.removeCommand(controlCommand);
	witem.removeCommand(ctcpCommand);
	witem.removeCommand(dccCommand);

	witem.addCommand(this.msgCommand);
	witem.addCommand(this.windowsCommand);
	witem.addCommand(this.disconnectCommand);
	witem.addCommand(this.backgroudCommand);

	witem.addCommand(this.joinCommand);
	witem.addCommand(this.nickCommand);

	witem.addCommand(this.queryCommand);
	witem.addCommand(this.mainMenuCommand);
	witem.setDefaultCommand(msgCommand);
    }

    /**
     * Removes the chat commands and adds the names-mode ones, making Query the default;
     * commandAction's Query branch only opens its TextBox when witem.list_use is false.
     */
    public void addWitemNamesCommand() {
	witem.removeCommand(msgCommand);
	witem.removeCommand(windowsCommand);
	witem.removeCommand(disconnectCommand);
	witem.removeCommand(backgroudCommand);
	witem.removeCommand(joinCommand);
	witem.removeCommand(nickCommand);
	witem.removeCommand(mainMenuCommand);

	witem.addCommand(whoisCommand);
        witem.addCommand(controlCommand);
        witem.addCommand(ctcpCommand);
        witem.addCommand(dccCommand);

	witem.setDefaultCommand(queryCommand);
    }

    /**
     * Write some text to the output.
     * 
     * @param text
     *            text to show
     * @param u
     *            selects the message type (2 if true, 1 if false)
     */
    public void write(String text, boolean u) {
	// True gives type 2 and false type 1, and both types mark a hidden window with status 1 in
	// write.
	if (u) {
	    write(new Message(text, 2));
	} else {
	    write(new Message(text, 1));
	}
    }

    /**
     * Write an message to the output.
     * 
     * @param m
     *            message to add
     */
    public void write(Message m) {
	// Status is 0 while this form is on screen; when hidden, types 1 and 2 give status 1 and any
	// other type, such as writeInfo's type 3, gives status 3.
	if (getDisplayable().isShown()) {
	    witem.windowstatus = 0;
	} else if (m.getType() == 1
		|| m.getType() == 2) {
	    witem.windowstatus = 1;
	} else {
	    witem.windowstatus = 3;
	}

	// Prefixes m.text in place with the current hour, minute and second, each passed through
	// Utils.addPrezedingZero, inside brackets followed by a space.
	if (db.gui_timestamp) {
	    Calendar cal = Calendar.getInstance();
	    String msg = Utils.addPrezedingZero(cal.get(Calendar.HOUR_OF_DAY))
		    + ":" + Utils.addPrezedingZero(cal.get(Calendar.MINUTE))
		    + ":" + Utils.addPrezedingZero(cal.get(Calendar.SECOND));
	    m.text = '[' + msg + "] " + m.text;
	}

	witem.addText(m);
    }

    /**
     * Print info messages to output.
     * 
     * @param text
     *            text to add
     */
    public void writeInfo(String text) {
	// Type 3 means a hidden window gets status 3 rather than 1.
	write(new Message("*** " + text, 3));
    }

    /**
     * Get the display class to used when showing output display.
     * 
     * @return Displayable class.
     */
    public Displayable getDisplayable() {
	return form;
    }

    /**
     * Name on the current window.
     * 
     * @return name on window.
     */
    public String getName() {
	return name;
    }

    /**
     * Show this message window.
     */
    public void show() {
	display.setCurrent(form);
    }

    /**
     * Close this window.
     */
    public void close() {
        // After removal the last remaining entry in allwindows is shown, and the console form only
        // when none remain.
        WLIrc.allwindows.removeElement(this);

        if (WLIrc.allwindows.size() > 0) {
            ScreenOutput previousw = (ScreenOutput) WLIrc.allwindows
                    .lastElement();
            display.setCurrent(previousw.form);
		} else {
			display.setCurrent(WLIrc.getConsole().form);
		}

    }

    /**
     * Clear the window.
     */
    public void clear() {
	// Both witem.v and witem.origmessage are emptied, so nothing of the old history remains in the
	// item.
	witem.v.removeAllElements();
	witem.origmessage.removeAllElements();
    }

    /**
     * With the text field shown this only moves focus to it; otherwise a new 1000-character
     * TextBox becomes the textbox field, so later Send and favorites commands act on it.
     */
    protected void addTextBox() {
	if (db.gui_show_textfield) {
	    display.setCurrentItem(wTextField);
	} else {
	    this.textbox = new TextBox("Write text", "", 1000, TextField.ANY);
	    this.textbox.setCommandListener(this);
	    this.textbox.addCommand(this.sendCommand);
	    this.textbox.addCommand(this.saveCommand);
	    this.textbox.addCommand(this.autoCompleteCommand);
	    this.textbox.addCommand(this.saveCommand);
	    this.textbox.addCommand(this.deleteCommand);
	    this.textbox.addCommand(this.cancelCommand);
	    this.textbox.addCommand(this.colorCommand);
	    this.textbox.addCommand(this.boldCommand);
	    this.textbox.addCommand(this.underlineCommand);
	    this.display.setCurrent(this.textbox);
	}
    }

    /**
     * The form is shown and textbox dropped before parsing, so on null or empty data nothing is
     * sent but the window still returns.
     */
    protected void sendData(String data) throws IOException {
	show();
	this.textbox = null;
	if (data != null && data.length() > 0) {
	    if (data.charAt(0) == '/') {
		// The upper-cased copy is used only for prefix tests; arguments are taken from the
		// original data.
		String cmd = data.toUpperCase();

		if (cmd.startsWith("/MSG")) {
		    // list[1] is the target and list[2] onward are joined with a trailing space each; if
		    // the split yields {"/msg","bob","hi"} the line is "PRIVMSG bob :hi ".
		    String list[] = Utils.splitString(data, " ");

		    // With only "/msg" and no target nothing is sent or echoed.
		    if (list.length > 1) {
			String text = "";
			for (int i = 2; i < list.length; i++) {
			    text += list[i] + " ";
			}
			irc.writeLine("PRIVMSG " + list[1] + " :" + text);
			write(new Message("Message to " + list[1] + ": " + text,
				3));
		    }
		} else if (cmd.startsWith("/ME")) {
		    // substring(3) drops "/me", and the rest is wrapped in char 1 delimiters as a CTCP
		    // ACTION to this window's name; "/me waves" sends ACTION waves.
		    irc
			    .writeLine("PRIVMSG " + getName() + " :"
				    + (char) 1 + "ACTION " + data.substring(3).trim()
				    + (char) 1);
		    write("* " + db.nick + " " + data.substring(3).trim(), true);
		} else if (cmd.startsWith("/CLEAR")) {
		    clear();
		    write(new Message("window cleared!", 3));
		} else {
		    // Any other slash command goes out with only the slash removed, so "/join #x" queues
		    // "join #x".
		    irc.writeLine(data.substring(1));
		    /* Send as raw message */
		    write(new Message("RAW MESSAGE: " + data, 3));
		}
	    } else {
		// Plain text goes to the window name as target and is echoed as type 1 prefixed with the
		// current nick.
		irc.writeLine("PRIVMSG " + getName() + " :" + data);
		write(db.nick + "> " + data, false);
	    }
	}
    }

    /**
     * Appends the current input to db.messages and persists it with db.save(3) before showing the
     * Saved alert.
     */
    protected void saveData() {
	String text = getTextBoxData();

	db.messages.addElement(text);
	db.save(3);

	display.setCurrent(new Alert("Saved", "Saved", null, AlertType.INFO));
    }

    protected void deleteData() {
	getTextBoxData();

	// Entries are appended in db.messages order, so the selected index later removes the matching
	// favorite.
	delfavlist = new List("Delete favorites", Choice.IMPLICIT);
	for (int i = 0; i < db.messages.size(); i++) {
	    delfavlist.append(db.messages.elementAt(i).toString(), null);
	}
	delfavlist.addCommand(cancelCommand);
	delfavlist.setCommandListener(this);
	display.setCurrent(delfavlist);
    }

    /**
     * An open TextBox wins; otherwise the text field is read.
     */
    private String getTextBoxData() {
	if (textbox != null) {
			return textbox.getString();
		}
	return wTextField.getString();
    }

    private void setTextBoxData(String text) {
	if (this.textbox != null) {
			textbox.setString(text);
		} else {
			wTextField.setString(text);
		}
    }

    /**
     * The caret test guards the charAt call; at caret 0 nothing is printed or sent.
     */
    public void itemStateChanged(Item item) {
	TextField tb = (TextField) item;
	String s = tb.getString();

	if (tb.getCaretPosition() > 0) {
	    System.err.println(s.charAt(tb.getCaretPosition() - 1));
	}

	// a trailing backslash sends the text
	if (tb.getCaretPosition() > 0
		&& s.charAt(tb.getCaretPosition() - 1) == '\\') {
	    try {
		// The last character of the whole string is removed, so "hello\" with the caret at 6 sends
		// "hello", then the field is cleared.
		sendData(s.substring(0, s.length() - 1));
	    } catch (IOException e) {
		WLIrc.writeError(e, display, WLIrc.mainForm);
	    }
	    tb.setString("");
	}
    }

    /**
     * Central dispatcher: Background and Main Menu are tested on their own, then the window-list
     * chain, then a separate chain for favorites, input and Ok, so dynlist is cleared before the
     * favlist test sees the same SELECT_COMMAND.
     */
    public void commandAction(Command c, Item item) {
	System.err.println("commandAction ITEM" + item);

	try {
	    // The form is stored in WLIrc.background_display before pausing the application.
	    if (c == backgroudCommand) {
		WLIrc.background_display = getDisplayable();
		WLIrc.wlirc.pauseApp();
	    }

	    if (c == mainMenuCommand) {
		WLIrc.mainForm.addCommand(WLIrc.wlirc.resumeCommand);
		WLIrc.mainForm.removeCommand(WLIrc.wlirc.connectCommand);
		display.setCurrent(WLIrc.mainForm);
	    }

	    if (c == joinCommand) {
		// Join, Nick and Query each open a 30-character TextBox whose title the Ok branch compares
		// to decide which action to take.
		textbox = new TextBox(JOIN_CHANNEL, "", 30, TextField.ANY);
		textbox.setCommandListener(this);
		textbox.addCommand(okCommand);
		textbox.addCommand(cancelCommand);
		display.setCurrent(textbox);
	    } else if (c == nickCommand) {
		textbox = new TextBox(CHANGE_NICK, "", 30, TextField.ANY);
		textbox.setCommandListener(this);
		textbox.addCommand(okCommand);
		textbox.addCommand(cancelCommand);
		display.setCurrent(textbox);
	    } else if (c == queryCommand && !witem.list_use) {
		textbox = new TextBox(QUERY, "", 30, TextField.ANY);
		textbox.setCommandListener(this);
		textbox.addCommand(okCommand);
		textbox.addCommand(cancelCommand);
		display.setCurrent(textbox);
	    } else if (c == disconnectCommand) {
		irc.setConnected(false);
		display.setCurrent(WLIrc.mainForm);
		WLIrc.cleanup();
	    } else if (c == msgCommand) {
		addTextBox();
	    } else if (c == windowsCommand) {
		// Lists every window in allwindows order; selection is matched by name, so each window
		// sharing that name gets show() and the last one wins.
		dynlist = new List("Windows", Choice.IMPLICIT);

		Enumeration enu = WLIrc.allwindows.elements();
		while (enu.hasMoreElements()) {
		    ScreenOutput o = (ScreenOutput) enu.nextElement();
		    dynlist.append(o.getName(), null);
		}

		dynlist.setCommandListener(this);
		display.setCurrent(dynlist);
	    } else if (dynlist != null && c == List.SELECT_COMMAND) {
		String show = dynlist.getString(dynlist.getSelectedIndex());

		Enumeration enu = WLIrc.allwindows.elements();
		while (enu.hasMoreElements()) {
		    ScreenOutput o = (ScreenOutput) enu.nextElement();
		    if (show.equals(o.getName())) {
			o.show();
		    }
		}
		dynlist = null;
	    }

	    // The chosen favorite fills whichever input is open and focus returns to it.
	    if (favlist != null && c == List.SELECT_COMMAND) {
		if (textbox != null) {
		    textbox.setString(favlist.getString(favlist
			    .getSelectedIndex()));
		    display.setCurrent(textbox);
		} else {
		    wTextField.setString(favlist.getString(favlist
			    .getSelectedIndex()));
		    display.setCurrentItem(this.wTextField);
		}
		favlist = null;
	    } else if (c == autoCompleteCommand) {
		System.err.println("OK " + db.messages.size());
		String comp = getTextBoxData();

		favlist = new List("Favorites", Choice.IMPLICIT);

		for (int i = 0; i < db.messages.size(); i++) {
		    String fav = db.messages.elementAt(i).toString();
		    if (Utils.hasNoValue(comp) || fav.startsWith(comp)) {
			favlist.append(fav, null);
		    }
		}

		// A single match is written straight into the input without showing a list.
		if (favlist.size() == 1) {
		    setTextBoxData(favlist.getString(0));
		    favlist = null;
		} else if (favlist.size() > 1) {
		    favlist.setCommandListener(this);
		    display.setCurrent(favlist);
		} else {
		    for (int i = 0; i < db.messages.size(); i++) {
			String fav = db.messages.elementAt(i).toString();
			favlist.append(fav, null);
		    }
		    if (favlist.size() > 0) {
			favlist.setCommandListener(this);
			display.setCurrent(favlist);
		    } else {
			display.setCurrent(new Alert(
				"No favorites exists"));
		    }
		}
	    } else if (c == saveCommand) {
		saveData();
	    } else if (c == deleteCommand) {
		deleteData();
	    } else if (c == sendCommand) {
		String s;
		// From the text field the item is that field; from the TextBox the Displayable variant
		// passes witem, so textbox is read instead.
		if (item instanceof TextField) {
		    TextField tb = (TextField) item;
		    s = tb.getString();
		    tb.setString("");
		} else {
		    s = this.textbox.getString();
		}

		sendData(s);
	    } else if (c == cancelCommand) {
		// Cancel from the delete list returns to the open TextBox; any other Cancel goes back to
		// this form and drops the TextBox.
		if (delfavlist != null && textbox != null) {
		    display.setCurrent(textbox);
		    delfavlist = null;
		} else {
		    show();
		    this.textbox = null;
		}
	    } else if (c == okCommand) {
		if (textbox.getTitle().equals(JOIN_CHANNEL)) {
		    String room = textbox.getString();
		    // A name without a leading '#' gets one, so "chat" becomes "JOIN #chat".
		    if (!room.startsWith("#")) {
			room = '#' + room;
		    }
		    show();
		    irc.writeLine("JOIN " + room);
		    this.textbox = null;
		} else if (textbox.getTitle().equals(CHANGE_NICK)) {
		    String nick = textbox.getString();
		    irc.writeLine("NICK " + nick);
		    changenick = nick;
		    show();
		    this.textbox = null;
		} else {
		    /* query */
		    WLIrc.getPrivate(this.textbox.getString(), display, db, irc).show();
		    this.textbox = null;
		}
	    } else if (c == colorCommand) {
		// Appends the IRC color control character (3) to the input; underline uses 31 and bold
		// uses 2 below.
		String s = getTextBoxData();
		s += Utils.toString((char) 3);
		setTextBoxData(s);
	    } else if (c == underlineCommand) {
		String s = getTextBoxData();
		s += Utils.toString((char) 31);
		setTextBoxData(s);
	    } else if (c == boldCommand) {
		String s = getTextBoxData();
		s += Utils.toString((char) 2);
		setTextBoxData(s);
	    } else if (delfavlist != null && delfavlist.isShown()
		    && c == List.SELECT_COMMAND) {
		db.messages.removeElementAt(delfavlist.getSelectedIndex());
		db.save(3);

		// The Deleted alert returns to the open TextBox if there is one, otherwise to this form.
		display.setCurrent(
			new Alert("Deleted", "Deleted", null, AlertType.INFO),
			textbox != null ? textbox : getDisplayable());
		delfavlist = null;
	    }
	} catch (IOException e) {
	    WLIrc.writeError(e, display, WLIrc.mainForm);
	}
    }

    /**
     * Commands from the TextBox and lists arrive here and are forwarded with witem as the item,
     * which the Send branch relies on.
     */
    public void commandAction(Command command, Displayable displayable) {
	commandAction(command, witem);
    }
}
