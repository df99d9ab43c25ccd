import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

/**
 * Channel class which has lots of commands to control the interaction with an
 * IRC-Channel.
 * 
 */
public class Channel extends ScreenOutput {
    private List controlList;

    /**
     * List which contains all ctcp options.
     */
    private List ctcpList;

    private List dccList;

    /**
     * Max list persons which we can have.
     */
    private static final int MAX_LIST_PERSONS = 20;

    private final static String OP = "Op";

    private final static String DEOP = "Deop";

    private final static String VOICE = "Voice";

    private final static String DEVOICE = "Devoice";

    private final static String KICK = "Kick";

    private final static String BACK = "[Back]";

    private final static String QUERY = "Query";

    private final static String WHOIS = "Whois";

    private final static String CONTROL = "Control";

    private final static String PING = "Ping";

    private final static String TIME = "Time";

    private final static String VERSION = "Version";

    private int person_position = 0;

    protected boolean readinglist = false;

    protected String topic = "";

    /**
     * Creates a new channel. And decides whether the name list should be show
     * or not.
     * 
     * @param display
     *            The display.
     * @param database
     *            The database for all important saved information.
     * @param connection
     *            The connection which is used to write data away.
     * @param name
     *            The name of the channel.
     */
    public Channel(Display display, Database database, Irc connection,
            String name) {
        super(display, database, connection, name, 13158655);
        list = new Vector();
        this.showlist = database.gui_show_names;
        witem.addCommand(namesCommand);
        witem.setDefaultCommand(namesCommand);
        witem.addCommand(topicCommand);
        witem.addCommand(closeCommand);
    }

    /**
     * Adds all commands which are for the witem should have. QUERY, CTCP AND
     * SO...
     */
    public void addCommandsWitem() {
        witem.addCommand(closeCommand);
        witem.addCommand(topicCommand);
        super.addCommandsWitem();
    }

    public void addWitemNamesCommand() {
        witem.removeCommand(closeCommand);
        witem.removeCommand(topicCommand);
        super.addWitemNamesCommand();
    }

    /**
     * Switches between name list and text
     */
    public void switchNameList() {
        showlist = !showlist;
        witem.list_use = showlist;
        witem.refreshGuiParameters();
        witem.position = witem.v.size() - witem.getMaxlinesScreen();

        if (witem.position < 0)
            witem.position = 0;

        if (!showlist)
            addCommandsWitem();
        else
            addWitemNamesCommand();

        witem.update();

    }

    public void commandAction(Command cmd, Item item) {
        try {
            super.commandAction(cmd, item);

            if (cmd == namesCommand) {
                switchNameList();
                return;
            } else if (cmd == closeCommand) {
                irc.writeLine("part " + this.getName());
                this.close();
            } else if (cmd == topicCommand) {
                Alert alarm;
                alarm = new Alert("Topic", topic, null, AlertType.INFO);
                alarm.setTimeout(Alert.FOREVER);
                display.setCurrent(alarm);
            }
            // Sends away command for controlling other users, like voice user,
            // kick him
            else if (controlList != null && controlList.isShown() && cmd == List.SELECT_COMMAND) {
                String select = controlList.getString(controlList
                        .getSelectedIndex());
                String name = Utils.trimName(controlList.getTitle());
                String tosend = null;
                if (OP.equals(select)) {
                    tosend = "mode " + getName() + " +o " + Utils.trimName(name);
                } else if (DEOP.equals(select)) {
                    tosend = "mode " + getName() + " -o " + Utils.trimName(name);
                } else if (VOICE.equals(select)) {
                    tosend = "mode " + getName() + " +v " + Utils.trimName(name);
                } else if (DEVOICE.equals(select)) {
                    tosend = "mode " + getName() + " -v " + Utils.trimName(name);
                } else if (KICK.equals(select)) {
                    tosend = "kick " + getName() + " " + Utils.trimName(name);
                } else {
                    // [Back] returns to the channel
                    show();
                    this.controlList = null;
                    return;
                }

                irc.writeLine(tosend);
                if (KICK.equals(select)) {
                    // Some commands do need the control list screen to be
                    // closed
                    show();
                    this.controlList = null;
                }
                return;
            } else if (cmd == whoisCommand // request whios
            ) {
                String name = (String) list.elementAt(witem.list_selected);
                String towrite = "whois " + Utils.trimName(name);
                irc.writeLine(towrite);
                show();
                return;
            } else if (cmd == queryCommand && witem.list_use) {
                // open a private window
                WLIrc.getPrivate(
                        (String) list.elementAt(witem.list_selected), display,
                        db, irc).show();
                return;
            } // user has choosen control list
            else if (cmd == controlCommand) {
                controlList = new List((String) list.elementAt(witem.list_selected),
                        List.IMPLICIT);
                controlList.append(OP, null);
                controlList.append(DEOP, null);
                controlList.append(VOICE, null);
                controlList.append(DEVOICE, null);
                controlList.append(KICK, null);
                controlList.append(BACK, null);
                controlList.setCommandListener(this);
                display.setCurrent(controlList);
                return;
            } else if (cmd == ctcpCommand) {
                ctcpList = new List((String) list.elementAt(witem.list_selected),
                        List.IMPLICIT);
                ctcpList.append(VERSION, null);
                ctcpList.append(PING, null);
                ctcpList.append(TIME, null);
                ctcpList.setCommandListener(this);
                display.setCurrent(ctcpList);
                return;
            } else if (cmd == dccCommand) {
                Thread t = new Thread(new DCC(irc, Utils.trimName((String) list
                        .elementAt(witem.list_selected)), display, display
                        .getCurrent(), db));
                t.start();
                return;
            } else if (ctcpList != null && ctcpList.isShown() && cmd == List.SELECT_COMMAND) {
                String select = ctcpList.getString(ctcpList.getSelectedIndex());
                String name = (String) list.elementAt(witem.list_selected);
                String tosend = null;
                if (PING.equals(select)) {
                    int i = new Random().nextInt();
                    WLIrc.ctcplist.put(i + "", new Long(System.currentTimeMillis()));
                    tosend = "PRIVMSG " + Utils.trimName(name) + " :"
                            + '\u0001' + "PING " + i;
                } else if (VERSION.equals(select)) {
                    tosend = "PRIVMSG " + Utils.trimName(name) + " :"
                            + '\u0001' + "VERSION";
                } else if (TIME.equals(select)) {
                    tosend = "PRIVMSG " + Utils.trimName(name) + " :"
                            + '\u0001' + "TIME";
                }

                ctcpList = null;
                irc.writeLine(tosend);
                show();
            }
        } catch (IOException e) {
            WLIrc.writeError(e, display, WLIrc.mainForm);
        }
    }

    public void write(String who, String text, boolean action) {
        // Put the user name in front of each message
        // This is only done for the channel class, there might be other
        // implementations of the STDIrc which do not need the name in front.
        if (action) {
            text = "* " + who + " " + text;
        } else {
            text = who + "> " + text;
        }

        super.write(text, action);
    }

    /**
     * Adds a name to the name list. It is added in alphabetically order.
     * 
     * @param name
     *            The name to add.
     */
    public void addName(String name) {
        int size = list.size();
        String cmp = name.toUpperCase();
        for (int i = 0; i < size; i++) {
            if (cmp.compareTo(((String) list.elementAt(i)).toUpperCase()) < 1) {
                // add command before i;
                list.insertElementAt(name, i);
                return;
            }
        }
        list.addElement(name);
    }

    /**
     * Updates a name of the name list. It has to be retrieved, deleted and
     * insert to the list again. Due to other specific alphabetically orders.
     * 
     * @param name_old
     *            The old name.
     * @param name_new
     *            The new name.
     */
    public void updateName(String name_old, String name_new) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (Utils.trimName((String) list.elementAt(i)).equals(name_old)) {
                list.removeElementAt(i);
                addName(name_new);
                break;
            }
        }
    }

    public void updateHeader() {
        this.witem.header = getName() + "[" + list.size() + "]: " + topic;
    }

    /**
     * Proofs whether a name is already in the name list.
     * 
     * @param name_new
     *            The key name.
     * @return True if the name was found in the list. False if not.
     */
    public boolean hasName(String name_new) {
        int size = list.size();
        String name = Utils.trimName(name_new);
        for (int i = 0; i < size; i++) {

            if (Utils.trimName((String) list.elementAt(i)).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes a name from the name list.
     * 
     * @param name_del
     *            The name which should be deleted.
     */
    public void deleteName(String name_del) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (Utils.trimName((String) list.elementAt(i)).equals(name_del)) {
                list.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Removes this channel from the channel list and closes it.
     */
    public void close() {
        WLIrc.getChannels().remove(this.getName().toUpperCase());
        super.close();
    }
}
