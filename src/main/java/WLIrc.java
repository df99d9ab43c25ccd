/*
 * Runs an IRC client as a phone MIDlet. A main form offers commands that open the configuration,
 * advanced, notifier and display-setting screens; each screen reads the shared Database and writes
 * back into it before saving. The connect command picks a socket, HTTP-poll or Bluetooth Irc,
 * shows a Console and starts a Listener thread. Every screen event arrives through the two
 * commandAction methods, which tell screens apart by command, displayable or form title, so the
 * order of their branches matters. Form widgets are held in fields from the moment a form opens
 * until Save or Cancel reads them and sets them back to null.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the MIDlet and also as the listener for every form, list and item it creates; the
 * constructor stores the instance in wlirc so other classes can reach it statically.
 */
public class WLIrc extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener {

	public static final String VERSION="2.0 Beta 4";
	/**
	 * Hashtable with all ctcp commands
	 */
	protected static Hashtable ctcplist = new Hashtable();

	private Display display;
	protected static Form mainForm;
	protected static ScreenOutput debugWindow;
	/**
	 * Picked at connect time from db.connection and null until then.
	 */
	private Irc irc;
	/**
	 * Created again on each connect, so getConsole, cleanup and the resume command only work after
	 * a connect.
	 */
	private static Console console;
	
	/**
	 * Holds chat windows, key is the upper-cased channel name or nick
	 */
	protected static Hashtable  channels, privates;
	
	/**
	 * Holds every ScreenOutput window
	 */
	protected static Stack allwindows;
	/**
	 * Holds every setting: each form takes its starting values from here and Save writes them back
	 * before db.save(2).
	 */
	private Database db;
	
	/* Textfields for config */
	private TextField tfgateway=null, tfhost=null, tfnick=null, tffriends=null, tfrealname=null, tfchannel=null, tfpolltime=null;
	/**
	 * These widgets exist only while their form is open; Save and Cancel set most of them back to
	 * null.
	 */
	private ChoiceGroup cggui=null, cgwait=null, cgconnection=null, cgnotifiertype=null, cgnotify=null, cgdcc=null, cgdebug=null, cgencoding=null;
	/**
	 * tfport is shared by the Config form (IRC port) and the Dcc form (proxy port), and Save reads
	 * whichever form is open.
	 */
	private TextField tfStartupScript=null, tfpassword=null, tfport=null, tfEncoding=null, tfmaxLinesWindow=null;
	/**
	 * Both lists stay set after they are first opened, and commandAction uses their identity or
	 * non-null state to route List.SELECT_COMMAND events.
	 */
	private List notifyList=null, advancedList=null;
	/**
	 * Non-null only while a notifier form is open; its title names which of the three notifier
	 * settings it edits.
	 */
	private Form notifyForm=null;
	
	private Command exitCommand  = new Command("Exit", Command.SCREEN, 5);
	protected Command  connectCommand  = new Command("Connect", Command.SCREEN, 1);
	private Command  configCommand  = new Command("Configuration", Command.SCREEN, 2);
	private Command  advancedCommand  = new Command("Advanced", Command.SCREEN, 3);
	private Command  okCommand   = new Command("Save", Command.SCREEN, 1);
	private Command  cancelCommand= new Command("Cancel", Command.SCREEN, 1);
	private Command  guiCommand  = new Command("Display settings", Command.SCREEN, 4);
	private Command  fontCommand  = new Command("Change font", Command.SCREEN, 4);
	private Command  testCommand  = new Command("Test", Command.OK, 4);
	private Command  notifyCommand  = new Command("Notifiers", Command.SCREEN, 4);
	/**
	 * Shows the existing console again, so it depends on a console from an earlier connect.
	 */
	protected Command  resumeCommand  = new Command("Resume connection", Command.SCREEN, 1);
	protected Command  fileBrowser=new Command("FileBrowser", Command.SCREEN, 5);
	
	private Form configForm;
	private StringItem buttonFont=null, buttonTest=null;
	
	/**
	 * The labels also act as keys: an advanced form is titled with the chosen label, and Save
	 * picks its branch by comparing the title with these constants.
	 */
	private static final String ADVANCED_CONNECTION="Connection", ADVANCED_HTTP="Http", ADVANCED_DCC="Dcc",ADVANCED_SERVER="Server", ADVANCED_ENCODING="Text encoding";
	private static final String DCC_PROXY="Use DCC proxy",SOCKET_POLL="Socket poll";
	private static final String NOTIFIER_TYPE_ALERT="MessageBox", NOTIFIER_TYPE_SOUND="Beep", NOTIFIER_TYPE_LOUD_SOUND="Midi tones", NOTIFIER_TYPE_VIBRATE="Vibrate", NOTIFIER_TYPE_FLASHLIGT="Flashlight", NOTIFIER_TYPE_BACKGROUND="Activate from background";
	private static final String NOTIFY_FRIEND="Friends", NOTIFY_PRIV="Private", NOTIFY_CHAN="Channels";
	/**
	 * The order in which these are appended gives the value stored in db.connection: 0 socket, 1
	 * HTTP poll, 2 Bluetooth.
	 */
	private static final String CON_SOCKET="Socket", CON_HTTPPOLL="Http", CON_BLUETOOTH="Bluetooth";
	private static final String INFO_LITTLE="No extra window", INFO_NORMAL="Status window", INFO_DEBUG="Debug window";
	private static final String USE_WAIT="Force sending of data", USE_FAST="Use fast connect ";
	/**
	 * The order of the size, type and style labels gives the index values kept in db.font_size,
	 * db.font_face and db.font_style.
	 */
	private static final String FONT="Change font", FONT_LARGE="Large", FONT_MEDIUM="Medium", FONT_SMALL="Small", FONT_MONOSPACE="Monospace", FONT_PROPOTIONAL="Propotional", FONT_SYSTEM="System", FONT_PLAIN="Plain", FONT_BOLD="Bold", FONT_ITALIC="Italic";
	private static final String GUI_SHOW_NAME="Nicklist", GUI_SHOW_TEXTFIELD="Textfield", GUI_LIGHT="Backlight", GUI_TIMESTAMP="Timestamp", GUI_SHOW_MOTD="Show motd";
	
	/**
	 * Holdes all online users on the server
	 */
	protected static Vector onlineusers;
	/**
	 * Non-null only while the font form is open; Cancel restores fontBefore only when cgsize is
	 * set.
	 */
	private ChoiceGroup cgsize=null, cgtype=null, cgstyle=null;
	/* font face, size and style before the font form opened */
	private int[] fontBefore;
	private WindowItem fontPreviewItem=null;
	/**
	 * Separate Save commands let commandAction tell the font and display forms apart from the
	 * forms that use okCommand.
	 */
	private Command fontOkCommand=new Command("Save", Command.SCREEN, 1);
	private Command guiOkCommand=new Command("Save", Command.SCREEN, 1);
	private Form fontform, guiform;
	
	private boolean firstTime;
	/**
	 * Pixel strips filled by loadPictures and shared statically; any strip stays null if its image
	 * fails to load.
	 */
	protected static int[] PNG_SCROLL, PNG_SCROLLBUTTON_TOP, PNG_SCROLLBUTTON_MIDDLE, PNG_SCROLLBUTTON_BOTTOM, PNG_HEADER_FADE_START, PNG_HEADER_FADE_END;
	protected static WLIrc wlirc=null;
	/**
	 * The screen that startApp shows; it is set to mainForm on the first start.
	 */
	protected static Displayable background_display=null;
	protected static boolean connected=false;
	protected static int left_position_window=0;
	
	/**
	 * Creates the shared tables before startApp, so static helpers such as getChannel have tables
	 * to use; settings are loaded later, in startApp.
	 */
	public WLIrc() {
		wlirc=this;
		allwindows=new Stack();
		display = Display.getDisplay(this);
		firstTime=true;
		mainForm = new Form("WLIrc");
		channels = new Hashtable();
		privates = new Hashtable();
		db = new Database(display);
		irc = null;
		debugWindow = null;
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
			
		// Building the main form only once stops a resume after pauseApp from appending its text
		// and commands a second time.
		if(firstTime) {
			// Settings must be loaded before anything reads db, such as gui_light below or the
			// indexes used by the forms.
			db.load();
			loadPictures();
			mainForm.append("WLIrc "+VERSION+"\n");
			mainForm.append("By Example Author");
			mainForm.addCommand(connectCommand);
			mainForm.addCommand(configCommand);
			mainForm.addCommand(advancedCommand);
			mainForm.addCommand(notifyCommand);
			mainForm.addCommand(guiCommand);
			mainForm.addCommand(fileBrowser);
			mainForm.addCommand(exitCommand);
			mainForm.setCommandListener(this);
			
			background_display=mainForm;
		
			firstTime=false;
		}
		
			/* Set the main form */
			display.setCurrent(background_display);
			
			if(db.gui_light) {
				Utils.setLight(true);
			}
			/* If .. this build has expired */
			if(Calendar.getInstance().get(Calendar.YEAR)>2006) {
				// The alert stays until dismissed and then returns to the current screen; removing
				// connectCommand from the main form takes away the way to connect.
				Alert alert=new Alert("Beta version has expired!");
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert, display.getCurrent());
				mainForm.removeCommand(connectCommand);
			}
	}

	/**
	 * Handles the two item buttons. Test plays the notifier types ticked in the open form right
	 * now, before any Save, through getNotifierTypes. Change font opens the font form.
	 */
	public void commandAction(Command c, Item i) {
		if(c==testCommand) {
			Utils.notifier("Test","This is a test", getNotifierTypes(), db, display, null);
		} else if(c == fontCommand) {
			fontform = new Form("Config font");
			cgsize = new ChoiceGroup("Size", ChoiceGroup.EXCLUSIVE);
			cgsize.append(FONT_LARGE, null);
			cgsize.append(FONT_MEDIUM, null);
			cgsize.append(FONT_SMALL, null);
			// The stored value is used directly as a choice index, so it must lie between 0 and 2
			// in the order Large, Medium, Small.
			cgsize.setSelectedIndex(db.font_size, true);
			fontform.append(cgsize);
	
			cgtype = new ChoiceGroup("Type", ChoiceGroup.EXCLUSIVE);
			cgtype.append(FONT_MONOSPACE, null);
			cgtype.append(FONT_PROPOTIONAL, null);
			cgtype.append(FONT_SYSTEM, null);
			cgtype.setSelectedIndex(db.font_face, true);
			fontform.append(cgtype);
	
			cgstyle = new ChoiceGroup("Style", ChoiceGroup.EXCLUSIVE);
			cgstyle.append(FONT_PLAIN, null);
			cgstyle.append(FONT_BOLD, null);
			cgstyle.append(FONT_ITALIC, null);
			cgstyle.setSelectedIndex(db.font_style, true);
			fontform.append(cgstyle);
	
			fontform.setItemStateListener(this);

			// Keeps the saved font before the preview starts writing into db, so Cancel can copy
			// it back.
			fontBefore=new int[] {db.font_face, db.font_size, db.font_style};
			// The choices were just set from db, so these three writes store the same values;
			// later changes come from itemStateChanged.
			db.font_face=cgtype.getSelectedIndex();
			db.font_size=cgsize.getSelectedIndex();
			db.font_style=cgstyle.getSelectedIndex();
			
			// The preview is 70 pixels high and as wide as the form, and it draws with the font db
			// describes.
			fontPreviewItem = new WindowItem("Preview", db, null,fontform.getWidth(), 70);
			fontPreviewItem.addText(new Message("QWERTYUIOPASDFGHJKLZXCVBNM 1234567890", 1));
			fontform.append(fontPreviewItem);
			
			fontform.addCommand(fontOkCommand);
			fontform.addCommand(cancelCommand);
			fontform.setCommandListener(this);
			display.setCurrent(fontform);
		
		}
			
	}
	
	/**
	 * Routes every screen command. Branches are tried from top to bottom and the first match wins,
	 * so checks tied to one screen (the notifier form and the lists) must come before the shared
	 * okCommand and cancelCommand branches.
	 */
	public void commandAction(Command c, Displayable d) {
		/* If EXIT is clicked, quit */
		if(c==exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if(c==resumeCommand) {
			getConsole().show();
		} else if(c==fileBrowser) {
			// The file browser runs on its own thread and is given the current screen to return
			// to.
			new Thread(new DCC(display, display.getCurrent())).start();
		} else if(notifyList!=null && d==notifyList && c==List.SELECT_COMMAND) {
			// The chosen entry's label becomes the form title, and the Save branch later uses that
			// title to pick which setting to store.
			String title=notifyList.getString(notifyList.getSelectedIndex());
			notifyForm = new Form(title);
			cgnotifiertype=new ChoiceGroup("Select type", ChoiceGroup.MULTIPLE);
			cgnotifiertype.append(NOTIFIER_TYPE_ALERT, null);
			cgnotifiertype.append(NOTIFIER_TYPE_SOUND, null);
			cgnotifiertype.append(NOTIFIER_TYPE_LOUD_SOUND, null);
			cgnotifiertype.append(NOTIFIER_TYPE_FLASHLIGT, null);
			cgnotifiertype.append(NOTIFIER_TYPE_VIBRATE, null);
			cgnotifiertype.append(NOTIFIER_TYPE_BACKGROUND, null);
			
			// Six flags, one for each notifier type in the order appended above.
			boolean[] flags=new boolean[6];
			
			// Starts empty, so an unknown title leaves every box clear.
			String types="";
			if(title.equals(NOTIFY_CHAN))
				types=db.notifier_CHAN;
			else if(title.equals(NOTIFY_FRIEND))
				types=db.notifier_FRIEND;
			else if(title.equals(NOTIFY_PRIV))
				types=db.notifier_PRIV;
				
			// Each type is one letter, matched case-sensitively: A MessageBox, s Beep, S Midi
			// tones, F Flashlight, V Vibrate, B background. For example "AsV" ticks MessageBox,
			// Beep and Vibrate.
			flags[0]=types.indexOf("A")>-1;
			flags[1]=types.indexOf("s")>-1;
			flags[2]=types.indexOf("S")>-1;
			flags[3]=types.indexOf("F")>-1;
			flags[4]=types.indexOf("V")>-1;
			flags[5]=types.indexOf("B")>-1;
			cgnotifiertype.setSelectedFlags(flags);
			
			notifyForm.append(cgnotifiertype);
			notifyForm.addCommand(okCommand);
			notifyForm.addCommand(cancelCommand);
			notifyForm.setCommandListener(this);
			
			buttonTest=new StringItem("Test", title, StringItem.BUTTON);
			buttonTest.addCommand(testCommand);
			buttonTest.setDefaultCommand(testCommand);
			buttonTest.setItemCommandListener(this);
			notifyForm.append(buttonTest);
			display.setCurrent(notifyForm);
			
		} else if(notifyForm!=null && d.equals(notifyForm) && c==okCommand) {
			// Placed before the generic okCommand branch because both forms share okCommand; the
			// letter string is rebuilt from the current boxes.
			String types=getNotifierTypes();
            String title=notifyForm.getTitle();
            
            if(title.equals(NOTIFY_CHAN))
                db.notifier_CHAN=types;
            else if(title.equals(NOTIFY_PRIV))
                db.notifier_PRIV=types;
            else if(title.equals(NOTIFY_FRIEND))
                db.notifier_FRIEND=types;
            
            db.save(2);
            display.setCurrent(notifyList);
            
            
            // Clearing notifyForm stops a later okCommand or cancelCommand from matching this
            // branch.
            notifyForm=null;
            
		} else if(notifyForm!=null && d.equals(notifyForm) && c==cancelCommand) {
            notifyForm=null;
            display.setCurrent(notifyList);
        /* If CONNECT is clicked, start the connection and show the console */
		} else if (c==connectCommand) {
			// Connecting is refused until a nick is stored; the alert returns to the current
			// screen when dismissed.
			if(db.nick==null || db.nick.equals("")) {
				Alert alert=new Alert("Warning","Nick must be set! (Is set under config)", null, AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			} else {
				// The index comes from the Connection choice; a value outside 0 to 2 leaves irc
				// unchanged.
				if(db.connection==2)
					irc=new BluetoothIrc(db, display);
				else if(db.connection==0)
					irc=new SocketIrc(db, display);
				else if(db.connection==1)
					irc=new PollHttpIrc(db, display);
				
				// Each connect starts with an empty list of online users.
				onlineusers=new Vector();
				console=new Console(display, db, irc);
				
				// The console is shown before the listener thread starts.
				display.setCurrent(console.getDisplayable());
				Listener listener = new Listener(display, db, irc);
				Thread t = new Thread(listener);
				t.start();

                connected = true;

			}
		} else if (c== configCommand) {
			configForm = new Form("Config");
			
			// Field limits: nick 20 characters, real name 50, channels 600, server 200, friends
			// 100.
			tfnick = new TextField("Nick", db.nick, 20, TextField.ANY);
			configForm.append(tfnick);
			
			tfrealname= new TextField("Real name", db.realname, 50, TextField.ANY);
			configForm.append(tfrealname);
			
			tfchannel = new TextField("Channels", db.channels, 600, TextField.ANY);
			configForm.append(tfchannel);
			
			tfhost = new TextField("Irc server", db.host, 200, TextField.ANY);
			configForm.append(tfhost);
			
			// A NUMERIC field of at most 5 characters, e.g. "6667". Save keeps the stored port when
			// the field is empty.
			tfport=new TextField("Irc server port", Integer.toString(db.port), 5, TextField.NUMERIC);
			configForm.append(tfport);
			
			
			tffriends= new TextField("Friends list seperated with ,", db.friends, 100, TextField.ANY);
			configForm.append(tffriends);
			
			
			configForm.addCommand(okCommand);
			configForm.addCommand(cancelCommand);
			configForm.setCommandListener(this);
			display.setCurrent(configForm);
			
		} else if (advancedList!=null && c==List.SELECT_COMMAND) {
			/* An entry in the advanced list is selected, show its preference form */
            System.err.println("HI: ");
            // Any select not caught by the notifier list branch above lands here; the label
            // becomes the form title that Save branches on.
            String title=advancedList.getString(advancedList.getSelectedIndex());
			configForm = new Form(title);
            System.err.println("NAME: "+title);
			
			
			/* if CONNECTION, let the user select a connecion type */
			 if(title.equals(ADVANCED_CONNECTION)) {
				cgconnection = new ChoiceGroup("Connection type", ChoiceGroup.EXCLUSIVE);
				cgconnection.append(CON_SOCKET, null);
				cgconnection.append(CON_HTTPPOLL, null);
				cgconnection.append(CON_BLUETOOTH, null);
				// db.connection is used directly as the choice index.
				cgconnection.setSelectedIndex(db.connection, true);
				cgdcc=new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
				cgdcc.append(DCC_PROXY, null);
				cgdcc.append(SOCKET_POLL, null);
				
				// Flag order follows the appended labels: DCC proxy first, then socket poll.
				boolean[] flags=new boolean[2];
				flags[0]=db.dcc_proxy;
				flags[1]=db.socket_poll;
				cgdcc.setSelectedFlags(flags);
				
				configForm.append(cgdcc);
				
				configForm.append(cgconnection);
			/* DCC */	
			} else if(title.equals(ADVANCED_DCC)) {
				tfgateway= new TextField("Proxy server", db.dcc_proxy_server, 50, TextField.ANY);
				
				// Reuses tfport for the proxy port, so the Dcc branch of Save parses it into
				// dcc_proxy_port.
				tfport=new TextField("Port", Integer.toString(db.dcc_proxy_port), 5, TextField.NUMERIC);
				configForm.append(tfgateway);
				configForm.append(tfport);
			/* HTTP */	
			} else if(title.equals(ADVANCED_HTTP)) {
				tfgateway = new TextField("Gateway", db.gateway, 800, TextField.URL);
				configForm.append(tfgateway);
				
				// Poll time accepts up to four digits.
				tfpolltime=new TextField("Poll time", Integer.toString(db.polltime), 4, TextField.NUMERIC);
				configForm.append(tfpolltime);				
				
									
				cgwait=new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
				cgwait.append(USE_WAIT, null);
				cgwait.append(USE_FAST, null);
				
				boolean[] flags=new boolean[2];
				flags[0]=db.waitafterdata;
				flags[1]=db.fastconnect;
				cgwait.setSelectedFlags(flags);
				
				configForm.append(cgwait);
			} else if(title.equals(ADVANCED_SERVER)) {
				tfStartupScript= new TextField("Startup script (server commands separeted with ';')", db.startupScript, 1000, TextField.ANY);
				configForm.append(tfStartupScript);
				
				// The password field holds at most 10 characters.
				tfpassword= new TextField("Server password", db.password, 10, TextField.PASSWORD);
				configForm.append(tfpassword);
				
			} else if(title.equals(ADVANCED_ENCODING)) {
				cgencoding=new ChoiceGroup("Encoding", ChoiceGroup.EXCLUSIVE);
				cgencoding.append("Western europe (ISO-8859-1)", null);
				cgencoding.append("Eastern europe (ISO-8859-2)", null);
				cgencoding.append("Russian (Koi8r)", null);
				cgencoding.append("Cyrrilic (cp1251)", null);
				cgencoding.append("Baltic (cp1257)", null);
				cgencoding.append("Other", null);
				
				// Stays empty unless no named set matches, in which case the text field is
				// pre-filled with the stored name.
				String other="";
				// The stored name is lower-cased and written back into db, so "ISO-8859-1" matches
				// the first test, and the Encoding checks receive the lower-cased name.
				db.encoding=db.encoding.toLowerCase();
				System.err.println("DBENC: "+db.encoding);
				if(db.encoding.equals("iso-8859-1")) {
					cgencoding.setSelectedIndex(0, true);
				} else if(Encoding.isiso8859_2(db.encoding)) {
					cgencoding.setSelectedIndex(1, true);
				} else if(Encoding.iskoi8r(db.encoding)) {
                    System.err.println("ISRUSSIOAND");
					cgencoding.setSelectedIndex(2, true);
				} else if(Encoding.iscp1251(db.encoding)) {
					cgencoding.setSelectedIndex(3, true);
				} else if(Encoding.iscp1257(db.encoding)) {
					cgencoding.setSelectedIndex(4, true);
				} else {
					// For example, a stored "utf-8" selects Other and puts "utf-8" into the text
					// field.
					cgencoding.setSelectedIndex(5, true);
					other=db.encoding;
				}
				
				configForm.append(cgencoding);
				
				tfEncoding=new TextField("Other", other, 15, TextField.ANY);
				configForm.append(tfEncoding);
			}
							
			
			configForm.addCommand(okCommand);
			configForm.addCommand(cancelCommand);
			configForm.setCommandListener(this);
			display.setCurrent(configForm);
			

		} else if ( c== advancedCommand) {
			// The Http and Dcc entries appear only when HTTP polling (connection 1) or the DCC
			// proxy is on, so their forms can only be opened in that state.
			advancedList=new List("Advanced", List.IMPLICIT);
			advancedList.append(ADVANCED_CONNECTION,null);
			
			advancedList.append(ADVANCED_SERVER,null);
			advancedList.append(ADVANCED_ENCODING,null);
			if(db.connection==1) {
				advancedList.append(ADVANCED_HTTP,null);
			}
			if(db.dcc_proxy) {
				advancedList.append(ADVANCED_DCC,null);
			}
			
			
			advancedList.setCommandListener(this);
			
			display.setCurrent(advancedList);
		} else if ( c== notifyCommand) {
			notifyList=new List("Notifiers", List.IMPLICIT);
			notifyList.append(NOTIFY_FRIEND,null);
			notifyList.append(NOTIFY_CHAN,null);
			notifyList.append(NOTIFY_PRIV,null);
			
			notifyList.addCommand(cancelCommand);
			notifyList.setCommandListener(this);
			
			display.setCurrent(notifyList);
		} else if (c==okCommand) {
			/* depending on the last form, it saves the values you wrote in the form */
			String title=d.getTitle();
			// The basic configuration form is titled "Config"; every other title is one of the
			// advanced labels.
			if(title.equals("Config")) {
				// A null tfhost means no Config fields are open, so the main form is shown without
				// saving.
				if(tfhost==null) {
					display.setCurrent(mainForm);
					return;
				} else if(tfnick.getString()==null || tfnick.getString().equals("")) {
					Alert alert=new Alert("Warning","Nick must be set", null, AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert);
					return;
				} else {
					// An empty port field keeps the stored port.
					try { db.port=Integer.parseInt(tfport.getString()); } catch(NumberFormatException e) {}
					db.host = tfhost.getString();
					db.channels= tfchannel.getString();
					db.nick= tfnick.getString();
					db.realname=tfrealname.getString();
					db.friends=tffriends.getString();
					
				}
			} else {
                System.err.println("TITLE: "+title);
				if(title.equals(ADVANCED_CONNECTION)) {
					// Setting DCC proxy or HTTP takes effect in the advanced list the next time it
					// is built.
					db.connection = cgconnection.getSelectedIndex();
					boolean[] flags=new boolean[2];
					cgdcc.getSelectedFlags(flags);
					db.socket_poll=flags[1];
					db.dcc_proxy=flags[0];
				 }else if(title.equals(ADVANCED_DCC)) {
					// Text that is not a number keeps the stored proxy port.
					try { db.dcc_proxy_port=Integer.parseInt(tfport.getString()); } catch(NumberFormatException e) {}
					db.dcc_proxy_server=tfgateway.getString();
				} else if(title.equals(ADVANCED_HTTP)) {
					db.gateway = tfgateway.getString();
					
					boolean[] flags=new boolean[2];
					cgwait.getSelectedFlags(flags);
					db.waitafterdata=flags[0];
					db.fastconnect=flags[1];
					
					// An empty or non-numeric poll time keeps the stored value.
					try { db.polltime = Integer.parseInt(tfpolltime.getString()); } catch(NumberFormatException e) {}
				} else if(title.equals(ADVANCED_SERVER)) {
					db.startupScript=tfStartupScript.getString();
					db.password=tfpassword.getString();
				} else if(title.equals(ADVANCED_ENCODING)) {
					// Indexes 0 to 4 store fixed names; index 5 (Other) stores the text field
					// exactly as typed, even when empty.
					int index=cgencoding.getSelectedIndex();
					System.err.println("ENCODING: "+index);
					switch(index) {
						case 0:
							db.encoding="ISO-8859-1"; break;
						case 1:
							db.encoding="ISO-8859-2"; break;
						case 2:
							db.encoding="KOI8R"; break;
						case 3:
							db.encoding="CP1251"; break;
						case 4:
							db.encoding="CP1257"; break;
						default:
							 db.encoding=tfEncoding.getString();
							 break;
						
					}
					System.err.println("ENC: "+db.encoding);
				}

			}
			// Reached by every okCommand form except the Config cases that return early.
			db.save(2);
			
			/* Null the form fields */
			tfhost=null;
			// Clearing the widgets marks that no form is open, which the Config branch checks
			// through tfhost.
			tfgateway=null;
			configForm=null;
			cgdebug=null;
			cgconnection=null;
			cgwait=null;
			tfchannel=null;
			tfpolltime=null;
			tfnick=null;
			tffriends=null;
			tfrealname=null;
			tfStartupScript=null;
			tfpassword=null;
			tfport=null;
			tfEncoding=null;
			tfmaxLinesWindow=null;
			
			/* Show the main form again */
			display.setCurrent(mainForm);
			
		} else if(c==cancelCommand) {
			/* null the forms and show main form again */
			tfhost=null;
			tfgateway=null;
			configForm=null;
			cgconnection=null;
			cgdebug=null;
			tfchannel=null;
			tfnick=null;
			tfrealname=null;
			tfpolltime=null;
			tffriends=null;
			if(cgsize!=null) { /* Cancel on the font form drops what the preview wrote to db */
				db.font_face=fontBefore[0]; db.font_size=fontBefore[1]; db.font_style=fontBefore[2];
			}
			cgsize=null;
			cgtype=null;
			cgstyle=null;
			tfStartupScript=null;
			tfpassword=null;
			tfport=null;
			tfEncoding=null;
			tfmaxLinesWindow=null;
			display.setCurrent(mainForm);	
		} else if(c==guiCommand) {
			// Offers the display flags, the font button, the information window choice and the
			// line limit on one form, saved through guiOkCommand.
			guiform=new Form("Display settings");
			cggui=new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
			cggui.append(GUI_SHOW_TEXTFIELD, null);
			cggui.append(GUI_SHOW_NAME, null);
			cggui.append(GUI_LIGHT, null);
			cggui.append(GUI_TIMESTAMP, null);
			cggui.append(GUI_SHOW_MOTD, null);
			
			// Flag order follows the appended labels: textfield, nicklist, backlight, timestamp,
			// motd.
			boolean[] flags=new boolean[5];
			flags[0]=db.gui_show_textfield;
			flags[1]=db.gui_show_names;
			flags[2]=db.gui_light;
			flags[3]=db.gui_timestamp;
			flags[4]=db.show_motd;
			
			cggui.setSelectedFlags(flags);
			
			guiform.append(cggui);
			
			
			// The button raises fontCommand through the item command listener, which opens the
			// font form.
			buttonFont = new StringItem(null, FONT, StringItem.BUTTON);
			buttonFont.addCommand(fontCommand);
			buttonFont.setDefaultCommand(fontCommand);
			buttonFont.setItemCommandListener(this);
			
			guiform.append(buttonFont);
			guiform.addCommand(guiOkCommand);
			guiform.addCommand(cancelCommand);
			guiform.setCommandListener(this);
			
			//info settings
			cgdebug=new ChoiceGroup("Information", ChoiceGroup.EXCLUSIVE);
			cgdebug.append(INFO_LITTLE, null);
			cgdebug.append(INFO_NORMAL, null);
			// db.debug is used as the choice index: 0 no extra window, 1 status window.
			cgdebug.setSelectedIndex(db.debug, true);
			
			guiform.append(cgdebug);
			
			tfmaxLinesWindow= new TextField("Max lines in window",Integer.toString(db.maxLinesInWindow), 5, TextField.NUMERIC);
			guiform.append(tfmaxLinesWindow);
			
			display.setCurrent(guiform);
		} else if(c==fontOkCommand && cgsize!=null) {
			
			// Stores the same choices itemStateChanged already wrote, then saves them.
			db.font_face=cgtype.getSelectedIndex();
			db.font_size=cgsize.getSelectedIndex();
			db.font_style=cgstyle.getSelectedIndex();
			db.save(2);
			// Setting cgsize to null stops a later Cancel from restoring fontBefore over the saved
			// font.
			cgsize=null;
			cgtype=null;
			cgstyle=null;
			display.setCurrent(mainForm);
		} else if(c==guiOkCommand && cggui!=null) {
			boolean[] flags=new boolean[5];
			cggui.getSelectedFlags(flags);
			
			db.gui_show_textfield=flags[0];
			db.gui_show_names=flags[1];
			db.gui_light=flags[2];
			db.gui_timestamp=flags[3];
			db.show_motd=flags[4];
			
			db.debug=cgdebug.getSelectedIndex();
			// An empty field keeps the stored number.
			try { db.maxLinesInWindow=Integer.parseInt(tfmaxLinesWindow.getString()); } catch(NumberFormatException e) {}
			db.save(2);
			
			display.setCurrent(mainForm);
			cggui=null;
			guiform=null;
			buttonFont=null;
			// The backlight setting is applied at once instead of waiting for the next start.
			Utils.setLight(db.gui_light);
			
		} else { /* just show main form in other cases */
			// Covers anything else, such as Cancel on the notifier list once notifyForm is null.
			display.setCurrent(mainForm);
		}
	}
	
	/**
	 * Builds the letter string from the open notifier form's boxes in the fixed order A, s, S, F,
	 * V, B; all six ticked gives "AsSFVB" and none gives the empty string. It needs cgnotifiertype
	 * from a notifier form that has been opened.
	 */
	private String getNotifierTypes() {
		boolean[] flags=new boolean[6];
        String types="";
		cgnotifiertype.getSelectedFlags(flags);
		
		if(flags[0])
			types+="A";
		if(flags[1])
			types+="s";
		if(flags[2])
			types+="S";
		if(flags[3])
			types+="F";
		if(flags[4])
			types+="V";
		if(flags[5])
			types+="B";
		
        System.err.println("NT: "+types);

        return types;
	}
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		// Clears the screen; startApp shows background_display again on resume.
		display.setCurrent(null);	
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {}
	
	/**
	 * Gets a Channel from the Hashtable channels (by it's title)
	 * If the channel doesn't exist it, creates and adds it to channels
	 * @param name name of the Channel
	 * @param irc Reference to Irc
	 * @return the Channel
	 */
	public static synchronized Channel getChannel(String name, Display display, Database db, Irc irc) {
		// The trimmed name keeps its case for the window, while the key is upper-cased.
		name=name.trim();
		// Upper-cased keys make lookups ignore case, so "#java" and "#Java" share one window.
		Channel c= (Channel)channels.get(name.toUpperCase());
				
		// Being synchronized makes the look-up and the insert one step, so two callers cannot
		// create two windows for the same name.
		if(c==null) { //Create new channel
			c = new Channel(display, db, irc, name);
			channels.put(name.toUpperCase(), c);
			// A new channel window is shown as soon as it is created.
			c.show();
		} 
		
		return c;
	}
	
	
	
	/**
	 * Gets a Private from the Hashtable privates (by it's title)
	 * If the Private doesn't exist it, creates and adds it to privates
	 * @param name name of the Private
	 * @param irc Reference to Irc
	 * @return the Private
	 */
	public static synchronized Private getPrivate(String name, Display display, Database db, Irc irc) {
		// The key is built from the result of trimName, upper-cased as in getChannel.
		name=Utils.trimName(name);
		
		Private lp= (Private)privates.get(name.toUpperCase());
				
		if(lp==null) { //Create new Private
			lp = new Private(display, db, irc, name);
			privates.put(name.toUpperCase(), lp);
			lp.show();
		}
		
		return lp;
	}
	
	/**
	 * 
	 * @return Hashtable with all channels
	 */
	public static Hashtable getChannels() {
		return channels;
	}
	
	/**
	 * 
	 * @return Hashtable with all privates
	 */
	public static Hashtable getPrivates() {
		return privates;
	}
	/**
	 * 
	 * @return Console associated with wlirc
	 */
	public static Console getConsole() {
		return console;
	}
	/**
	 * Clears all windows, channels and privates, and clears the Console
	 */
	public static void cleanup()  {
		// Calls getConsole().clear(), so it needs a console from an earlier connect.
		allwindows.removeAllElements();
		getChannels().clear();
		getPrivates().clear();
		getConsole().clear();
	}
	/**
	 * Writes an error message to an alert on display
	 */
	public static void writeError(Exception e, Display display, Displayable d) {
		e.printStackTrace();
		System.err.println("ERROR> "+e.toString());
		Alert a= new Alert("Error", e.getMessage(), null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		// The alert stays until dismissed and then shows d.
		display.setCurrent(a, d);
	}

	/**
	 * Only the font form registers this listener, so the item is always one of its choice groups.
	 * Each change writes into db at once so that db.getFont() returns the font just picked.
	 */
	public void itemStateChanged(Item item) {
		ChoiceGroup cg = (ChoiceGroup) item;
		if(cg.equals(cgsize)) {
			db.font_size=cgsize.getSelectedIndex();
		} else if(cg.equals(cgstyle)) {
			db.font_style=cgstyle.getSelectedIndex();
		} else if(cg.equals(cgtype)) {
			db.font_face=cgtype.getSelectedIndex();
		}
		
		// The preview is redrawn with the font just picked. db changes here before any save, and
		// Cancel restores it.
		fontPreviewItem.f=db.getFont();
		fontPreviewItem.update();
	}
	
	public void loadPictures() {
		Image i=null;
		try {
			// scrollbutton.png is read as a 7-pixel-wide strip: rows 0 to 3 top, row 4 middle,
			// rows 5 to 8 bottom.
			i = Image.createImage("/icons/scrollbutton.png");
			
			/* Top of scrollbutton */
			PNG_SCROLLBUTTON_TOP = new int[7 * 4];
			// Arguments are offset 0 and scan length 7, so each row of 7 pixels packs directly
			// after the one before.
			i.getRGB(PNG_SCROLLBUTTON_TOP, 0, 7, 0, 0, 7, 4);

			/* Middle of scrollbutton */
			PNG_SCROLLBUTTON_MIDDLE = new int[7 * 1];
			i.getRGB(PNG_SCROLLBUTTON_MIDDLE, 0, 7, 0, 4, 7, 1);

			/* Bottom of scrollbutton */
			PNG_SCROLLBUTTON_BOTTOM = new int[7 * 4];
			i.getRGB(PNG_SCROLLBUTTON_BOTTOM, 0, 7, 0, 5, 7, 4);
	
			/* Scroll */
			i = Image.createImage("/icons/scroll.png");
			// The scroll track is a single row 7 pixels wide.
			PNG_SCROLL = new int[7 * 1];
			i.getRGB(PNG_SCROLL, 0, 7, 0, 0, 7, 1);
			
			i = Image.createImage("/icons/header.png");
			/* Header fade in */
			PNG_HEADER_FADE_START = new int[1 * 15];
			// Column 0 of header.png, 15 pixels tall, gives the fade start; column 1 gives the
			// fade end.
			i.getRGB(PNG_HEADER_FADE_START, 0, 1, 0, 0, 1, 15);
			/* Header fade out */
			PNG_HEADER_FADE_END = new int[1 * 15];
			i.getRGB(PNG_HEADER_FADE_END, 0, 1, 1, 0, 1, 15);
	
		} catch(IOException e) {
			// If an image fails, the strips read before it stay filled and the later ones stay
			// null.
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches the window stack from the bottom using equals; it returns 0 both for the first
	 * window and for a window not in the stack.
	 */
	public static int getElementPosition(ScreenOutput window) {
		for(int x = 0; x < allwindows.size(); x++) {
			if(window.equals(allwindows.elementAt(x)))
				return x;
		}
		return 0;
	}
}
