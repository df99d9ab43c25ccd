import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 WindowItem paints an IRC window: title bar, window tabs, text area, scrollbar and name list.
 This is a CustomItem, which is actually just a control that fills the remaining space on the screen.

 WindowItem can be used by Form!
 */

public class WindowItem extends CustomItem {

    protected int position;

    protected Vector v;
    protected Vector origmessage; // the original messages - otherwise linewraps are lost and can not be used on screen resize.

    protected int headerColor;
    protected Font f;
    protected Font FONT_NAMELIST = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	protected int windowstatus; // 0 - nothing, 1 - highlight msg, 2 - normal msg

    private Database db;

    protected String header;

	private int[] rgbdata_header;
	private int[] rgbdata_scroll;

    private ScreenOutput so;

    protected boolean IN = false;

	private static int HEADER_HEIGHT = 15;
	private static int INFO_HEIGHT = 15;
    private static int LIST_WIDTH = 62;
	private static int SCROLL_WIDTH = 7;
    protected int list_position = 0;
    protected int list_selected = 0;
    protected boolean list_use = false; // false: scroll text field  true: scroll nickname list on channel

    private static int BORDERWIDTH = 2;
    private static int OFFSETLEFT = BORDERWIDTH + 1;

    private int height;
    private int width;
    private int screen_width;
    private int screen_height;
    private static final int BUTTON_POSITION_WINDOW_WIDTH = 10;
    private static final int SPACE_BETWEEN_WINDOWS = 10;

    // PUBLIC FUNCTIONS //


    public WindowItem(String name, Database db, ScreenOutput so, int width, int height) {
        super(null);
        this.header = name;

        this.db = db;
        this.so = so;
        screen_height = height;
        screen_width = width;
        // the host may never call sizeChanged: lay out at the size the item is built with
        this.width = width;
        this.height = height;

        this.f = db.getFont();

        this.v = new Vector();
        this.origmessage = new Vector();

        this.position = 0;

		this.windowstatus = 0;

        generategui(screen_width, screen_height);
    }

	private int getHeightoffset() {
		return (HEADER_HEIGHT + INFO_HEIGHT);
	}

    private int getWidthOffset() {
        int i = SCROLL_WIDTH;
        if (so != null) {
            if (so.showlist) {
                i += LIST_WIDTH;
            }
        }
        return i + BORDERWIDTH;
    }

    private int getMaxElemsNameList() {
        int i = (height - getHeightoffset()) / FONT_NAMELIST.getHeight();
        return i - 1;
    }

	private void generategui(int width, int height) {
		double w = width;

		rgbdata_header = new int[width*HEADER_HEIGHT];

		int r = 0;
		int g = 0;
		int b = 0;

		for (int y = 0; y < HEADER_HEIGHT; y++) {
			int p = y * width;

			int r_start = (WLIrc.PNG_HEADER_FADE_START[y] & 0xff0000) >> 16;
			int g_start = (WLIrc.PNG_HEADER_FADE_START[y] & 0xff00) >> 8;
			int b_start = (WLIrc.PNG_HEADER_FADE_START[y] & 0xff);

			int r_end = (WLIrc.PNG_HEADER_FADE_END[y] & 0xff0000) >> 16;
			int g_end = (WLIrc.PNG_HEADER_FADE_END[y] & 0xff00) >> 8;
			int b_end = (WLIrc.PNG_HEADER_FADE_END[y] & 0xff);

			for (int x = 0; x< width; x++) {
				r = r_start + (int)(x/w * (r_end - r_start));
				g = g_start + (int)(x/w * (g_end - g_start));
				b = b_start + (int)(x/w * (b_end - b_start));

				rgbdata_header[x+p] = (r*65536) + (g*256) + b;
			}
		}

		rgbdata_scroll = new int[SCROLL_WIDTH*(height - getHeightoffset()) ];
		for (int y = 0; y < (height - getHeightoffset()); y++) {
			System.arraycopy(WLIrc.PNG_SCROLL, 0, rgbdata_scroll, y * SCROLL_WIDTH, SCROLL_WIDTH);
		}
	}

    protected void sizeChanged(int width, int height) {
        System.err.println("SIZECHANGED: " + width + "- " + height);
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            refreshGuiParameters();
        }

        // update right lower position
        setWindowRightPosition(WLIrc.getElementPosition(so));
    }

    protected int getMinContentHeight() {
        return 50;
    }

    protected int getMinContentWidth() {
        return 50;
    }

    protected int getPrefContentHeight(int i) {
        return screen_height;
    }

    protected int getPrefContentWidth(int i) {
        return screen_width;
    }

    protected void paint(Graphics g, int w, int h) {
        synchronized (v) {
            int header_font_h;
            windowstatus = 0;

            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);

            // paint the title bar
            g.drawRGB(rgbdata_header, 0, w, 0, 0, w, HEADER_HEIGHT, false);

            Font header_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(header_font);

			g.setColor(0xffffff);
            header_font_h = (HEADER_HEIGHT - header_font.getHeight())/2;
            g.drawString(header, 3, header_font_h + BORDERWIDTH, Graphics.LEFT | Graphics.TOP);

            // paint the text
            draw(g);

            g.setFont(f);
            g.setColor(0x000000);

            int maxl = getMaxlinesScreen();
            // paint the scrollbar
            if (v.size() > maxl) {
                int off_h = getHeightoffset();
                double l = v.size() * 1.0 / maxl;
                int b_h = (int)((h - getHeightoffset()) / l) + 8;
                double b_h_normal = (h - getHeightoffset()) / l;


                if (b_h_normal < 20) {
                    b_h_normal = 20;
                    b_h = 28;
                }

                int b_y = (int)(position * 1.0 / (v.size() - maxl) * (h - getHeightoffset() - b_h)) + getHeightoffset();

				++b_y;

                int w_x = w - getWidthOffset();

				// scrollbar background
				g.drawRGB(rgbdata_scroll,0,SCROLL_WIDTH,w_x,getHeightoffset(),SCROLL_WIDTH, (h-getHeightoffset()),false);

				// Buttonposition
				// top of button
				g.drawRGB(WLIrc.PNG_SCROLLBUTTON_TOP,0,SCROLL_WIDTH,w_x,b_y,SCROLL_WIDTH,4,false);
				int[] rgbdata = new int[SCROLL_WIDTH * (int)b_h_normal];

				for (int y = 0; y < (int)b_h_normal; y++) {
					System.arraycopy(WLIrc.PNG_SCROLLBUTTON_MIDDLE, 0, rgbdata, y * SCROLL_WIDTH, SCROLL_WIDTH);
				}
				// middle
				g.drawRGB(rgbdata, 0, SCROLL_WIDTH, w_x, b_y + 4, SCROLL_WIDTH, (int)b_h_normal,false);

				// bottom
				g.drawRGB(WLIrc.PNG_SCROLLBUTTON_BOTTOM,0,SCROLL_WIDTH,w_x,b_y + 4 + (int)b_h_normal,SCROLL_WIDTH,4, false);
            }

            Stack allwindows = WLIrc.allwindows;

            // IRC WINDOWS //

            g.setColor(0xECE9D8);
            g.fillRect(0, HEADER_HEIGHT + 1, w, INFO_HEIGHT-1);

            g.setColor(0x909392);
            g.fillRect(0, HEADER_HEIGHT + INFO_HEIGHT - 1, w, 1);

            int stringWidth = 0;
            int tab_x = OFFSETLEFT;

            if (WLIrc.left_position_window > 0) {
                tab_x = BUTTON_POSITION_WINDOW_WIDTH;
                g.setColor(0);
                g.drawString("<<", 5, HEADER_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
            }

            for (int i = WLIrc.left_position_window; i < allwindows.size(); i++) {
                ScreenOutput currentScreen = (ScreenOutput)allwindows.elementAt(i);
                stringWidth = f.stringWidth(currentScreen.getName());
                if (tab_x + stringWidth > w - BUTTON_POSITION_WINDOW_WIDTH) {
                    g.setColor(0);
                    g.drawString(">>", w - 5, HEADER_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if (currentScreen.witem.equals(this)) {
                    g.setColor(0xFFC73C);
                    g.drawLine(tab_x - 3, HEADER_HEIGHT + 2, tab_x + stringWidth + 5, HEADER_HEIGHT + 2);

                    g.setColor(0xE68B2C);
                    g.drawLine(tab_x - 3, HEADER_HEIGHT + 1, tab_x + stringWidth + 5, HEADER_HEIGHT + 1);
                    g.setColor(0x000000);
                } else
                if (currentScreen.witem.windowstatus == 1) {
                    g.setColor(0xFF0000);
                } else if (currentScreen.witem.windowstatus != 0) {
                    g.setColor(0x0000FF);
                } else {
                    g.setColor(0x000000);
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(currentScreen.getName(), tab_x, HEADER_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
                tab_x += stringWidth + SPACE_BETWEEN_WINDOWS;

                // draw separator
                g.setColor(0xACA899);
                g.drawLine(tab_x-5, HEADER_HEIGHT, tab_x-5, HEADER_HEIGHT+(INFO_HEIGHT-1));

                g.setColor(0xFFFFFF);
                g.drawLine(tab_x - 6, HEADER_HEIGHT, tab_x - 6, HEADER_HEIGHT + (INFO_HEIGHT - 1));

            }

        }

        if (so != null) {
            if (so.showlist) {
                // Separator
                g.setColor(0xCECECE);
                g.drawLine(w - LIST_WIDTH, HEADER_HEIGHT+INFO_HEIGHT-1, w-LIST_WIDTH, h);

                g.setFont(FONT_NAMELIST);
                g.setColor(0x000000);

                int i = FONT_NAMELIST.getHeight();
                String t;
                int l = getMaxElemsNameList();
                for (int j = list_position; j < list_position + l; j++) {
                    if (j >= so.list.size()) {
                        break;
                    }

                    t = (String)so.list.elementAt(j);

                    int xpos = w - LIST_WIDTH + 2;
                    int ypos = getHeightoffset() + (j - list_position) * i;
                    if (list_use) {
                        if (list_selected == j) {
                            g.setColor(0x316AC5);
                            g.fillRect(xpos, ypos, LIST_WIDTH, i);
                            g.setColor(0xFFFFFF);
                        } else {
                            g.setColor(0);
                        }
                    }
                    g.drawString(t, xpos, ypos, Graphics.LEFT | Graphics.TOP);
                }

                g.setColor(0xC5C3B8);
                // print left position, right position
                if (list_position > 0) {
                    g.drawString("<<", w - LIST_WIDTH + 2, h - BORDERWIDTH - i, Graphics.LEFT | Graphics.TOP);
                }

                if (so.list.size() > list_position + l) {
                    g.drawString(">>", w - BORDERWIDTH, h - BORDERWIDTH - i, Graphics.RIGHT | Graphics.TOP);
                }
            }

        }
        g.setColor(0xECE9D8);
        g.drawRect(1, 1, w - 3, h - 3);

        g.setColor(0xACA899);
        g.drawRect(0, 0, w - 1, h - 1);

    }


    public void setFont(Font f) {
        this.f = f;
    }

    public synchronized void addText(Message m) {
        if (m != null && m.getText() != null) {
            origmessage.addElement(m);

            int old = v.size();
            addTextTextArea(m);

            if ((position + getMaxlinesScreen()) >= old) {
                position = v.size() - getMaxlinesScreen();
            }


            if (position < 0) {
                position = 0;
            }
        }
        if (so == null) {
            return;
        }
        if (so.display.getCurrent().equals(so.form)) {
            repaint();
        }
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        boolean update = false;

        synchronized (this) {
            if (!so.showlist) {
                if (list_use) list_use = false;
            }

            int old = v.size();
            if (keyCode == Canvas.KEY_NUM2) {
                if (list_use) {
                    if (list_selected > 0) {
                        list_selected--;
                        if (list_selected < list_position) {
                            list_position--;
                        }
                        update = true;
                    }
                } else {
                    if ((position) <= 0) {
                    } else {
                        position--;
                        update = true;
                    }
                }

            } else if (keyCode == Canvas.KEY_NUM8) {
                if (list_use) {
                    if (list_selected < so.list.size()-1) {
                        list_selected++;
                        if (list_selected >= list_position + getMaxElemsNameList()) {
                            list_position++;
                        }
                        update = true;
                    }
                } else {
                    if ((position + getMaxlinesScreen()) >= old) {
                    } else {
                        position++;
                        update = true;
                    }
                }
            }


            // scroll list position left & right
            else if (keyCode == Canvas.KEY_NUM4) {
                if (list_position > 0) {
                    list_position -= getMaxElemsNameList();
                    if (list_position < 0) {
                        list_position = 0;
                    }
                    if (list_selected >= list_position + getMaxElemsNameList()) {
                        list_selected = list_position;
                    }
                    update = true;
                    list_use = true;
                } else {
                    so.addCommandsWitem();
                    list_use = false;
                    update = true;
                }

            }

            // select list
            else if (keyCode == Canvas.KEY_NUM5) {
                if (so.showlist) {
                    list_use = !list_use;
                    if (list_use) {
                        so.addWitemNamesCommand();
                    } else {
                        so.addCommandsWitem();
                    }
                } else {
                    list_use = false;
                }
                update = true;

            } else if (keyCode == Canvas.KEY_NUM6) {
                if (list_use) {
                    int i = getMaxElemsNameList();
                    if (list_position + i < so.list.size()) {
                        list_position += i;
                        if (list_position + i > so.list.size()) {
                            list_position = so.list.size() - i;
                        }
                        if (list_selected < list_position) {
                            list_selected = list_position;
                        }
                    }
                } else {
                    if (so.showlist) {
                        so.addWitemNamesCommand();
                    }
                }
                update = true;
                list_use = true;

                // SCROLL MESSAGE OF WINDOW
            } else if (keyCode == Canvas.KEY_NUM3) {
                if (position > 0) {
                    int m = getMaxlinesScreen();
                    if (position - m < 0) {
                        position = 0;
                    } else {
                        position -= m;
                    }
                    update = true;
                }
            } else if (keyCode == Canvas.KEY_NUM9) {
                if ((position + getMaxlinesScreen()) < old) {
                    int m = getMaxlinesScreen();
                    if ((position + m) > (old - m)) {
                        position = old - m;
                    } else {
                        position += m;
                    }
                    update = true;
                }
            }


            else if (keyCode == Canvas.KEY_NUM1) {
                position = 0;
                update = true;
            } else if (keyCode == Canvas.KEY_NUM7) {
                int m = (old - getMaxlinesScreen());
                if (m >= 0) {
                    position = m;
                }
                update = true;
            }

            else if (keyCode == Canvas.KEY_STAR) {
                for (int i = 0; i < WLIrc.allwindows.size(); i++) {
                    ScreenOutput cs = (ScreenOutput)WLIrc.allwindows.elementAt(i);
                    if (cs.getDisplayable().isShown()) {
                        cs.addTextBox();
                    }
                }
            } else if (keyCode == Canvas.KEY_POUND) {
                if (so instanceof Channel) {
                    ((Channel)so).switchNameList();
                }
            }
        }
        if (update) {
            update();
        }
    }

    public int getMaxlinesScreen() {
        // Header - Font Header_Font_h  - Font_h
        int i = (height - getHeightoffset()) / f.getHeight();
        return i - 1;
    }

    private void addElement(Object m) {
        if (v.size() >= db.maxLinesInWindow) {
            v.removeElementAt(0);
        }
        v.addElement(m);
    }

    public void addTextTextArea(Message m) {
        char[] m_array = m.text.toCharArray();
        int MAX_SIZE = width - getWidthOffset() - OFFSETLEFT;
        int position_space = 0;
        int pos_buffer = 0;
        int size = 0;
        String[] text_line = new String[1];
        int id_line = 0;
        int deleteitc = 0;

        int style = f.getStyle();

        boolean is_bold = false;
        boolean is_reverse = false;
        boolean is_underline = false;

        boolean cutstring = false;
        int i;
        int a, c;
        StringBuffer sb = new StringBuffer();
        
        c = getTypeColor(m);
        a = c;
        // Write the first char to describe the style
        sb.append((char)((c << 4) + (style << 1) + 1));

                Font f1= Font.getFont(f.getFace(),f.getStyle() | Font.STYLE_BOLD,f.getSize());


        for (i = 0;i<m_array.length;i++) {
            boolean is_last = (i == (m_array.length - 1));
            // control characters close the current part, so the next part starts with the new style
            boolean add_and_prepare = true;
            switch (m_array[i]) {
                case '\u0002': // bold
                    if (!f.isBold()) {
                        if (is_bold) {
                            --style;
                        } else {
                            style = style | Font.STYLE_BOLD;
                        }
                        is_bold = !is_bold;
                    }
                    deleteitc++;
                    break;
                case '\u0003': // color
                case '\u0004':
                    {
                        int colors[] = getColorCodeString(m.text.substring(i));
                        c = colors[0];
                        deleteitc += colors[1];
                        i += colors[1];
                        is_last = (i == (m_array.length - 1));
                        break;
                    }
                case '\u000f': // reset
                    style = f.getStyle();
                    is_bold = false;
                    is_underline = false;

                    c = 16; // black foreground, no background

                    deleteitc++;
                    break;
                case '\u0016': // reverse
                    if (is_reverse) {
                        c = a;
                    } else {
                        a = c;
                        c = 1;
                    }
                    is_reverse = !is_reverse;
                    deleteitc++;
                    break;
                case '\u001f': // underline
                    if (!f.isUnderlined()) {
                        if (is_underline) {
                            style -= (Font.STYLE_UNDERLINED);
                        } else {
                            style = style | Font.STYLE_UNDERLINED;
                        }
                        is_underline = !is_underline;
                    }
                    deleteitc++;
                    break;
                case ' ':
                    position_space = i;
                    pos_buffer = sb.length() + 1;
                    // fall through
                default:
                    {
                        if(style != f1.getStyle()) {
                            f1= Font.getFont(f.getFace(),style,f.getSize());
                        }
                        size += f1.charWidth(m_array[i]);
                        sb.append(m_array[i]);
                        add_and_prepare = false;

                        if (!is_last) {
                            // new line when this char (w/o space!) plus the next char exceeds MAX_SIZE
                            if ((size + f.charWidth(m_array[(i+1)])) > MAX_SIZE) {
                                add_and_prepare = true;
                                cutstring = true;
                            }
                        }
                        break;
                    }
            }

            if (is_last) {
                cutstring = true;
                add_and_prepare = true;
                position_space = 0;
            }


            if (add_and_prepare) {
                char first_style_char;
                first_style_char = (char)((c << 4) + (style << 1)) ;
                if (cutstring) {
                    if (position_space > 0) {
                        // wrap at the last space, the rest is processed again on the next line
                        first_style_char = sb.charAt(0);
                        i = position_space + deleteitc;
                        sb.delete(pos_buffer, sb.length());
                    }
                }

                if (text_line.length == id_line) {
                    String[] old = text_line;
                    text_line = new String[10 + old.length];
                    System.arraycopy(old, 0, text_line, 0, id_line);
                }
                text_line[id_line] = sb.toString();

                sb = new StringBuffer();
                sb.append(first_style_char);
                
                id_line++;
                deleteitc = 0;
                position_space = 0;
            }
            if (cutstring) {
                // CUT STRING, END PAGE
                if (text_line.length > id_line) {
                    String[] old;
                    old = text_line;
                    text_line = new String[id_line];
                    System.arraycopy(old, 0, text_line, 0, id_line);
                }
                addElement(text_line);
                if (!is_last) {
                    if (m_array[(i + 1)] == ' ') {
                        i++;
                    }

                    // create next page
                    text_line = new String[1];
                    id_line = 0;
                    size = 0;
                    cutstring = false;
                }
            }
        }
    }

    public void draw(Graphics g) {
        int i;
        int h = 0;
        int m = getMaxlinesScreen();
        String a;

        String[] b;
        int ch = -1;
        int ch_n;
        int bgcolor = -1;

        i = position;
        while (true) {
            if (i >= (position + m)) {
                break;
            }
            if (i >= v.size()) {
                break;
            }
            b = (String[])v.elementAt(i);
            h = (i - position) * f.getHeight();
            int xpos = OFFSETLEFT;
            for (int k = 0; k < b.length; k++) {
                a = b[k];
                ch_n = a.charAt(0);
                if ((ch >> 1) != (ch_n >> 1)) {
                    ch = ch_n;
                    bgcolor = (ch & 0xFF) >> 4;
                    g.setColor(getColor((ch >> 8)));
                    g.setFont(
                            Font.getFont(f.getFace(),((ch & 0xF) >> 1),f.getSize())
                    );
                }

                if (bgcolor > 0) {
                    int back = g.getColor();
                    g.setColor(getColor(bgcolor));
                    g.fillRect(xpos,
                            h+getHeightoffset(),
                            f.stringWidth(a.substring(1)),
                            f.getHeight());
                    g.setColor(back);
                }
                a = a.substring(1);

                g.drawString(a, xpos, h+getHeightoffset(), Graphics.LEFT | Graphics.TOP);
                xpos += g.getFont().stringWidth(a);
            }
            i++;
        }
    }

    private int getTypeColor (Message m) {
        int a = 1;
        switch (m.getType())
        {
            case 2: a = 13; break;
            case 3: a = 3; break;
            case 4: a = 2; break;
            case 5: a = 5; break;
            case 6: a = 4; break;
            default:
                break;
        }
        return (a << 4);
    }



    private int getColor(int a) {
        switch (a)
        {
            case 0:
                return 0xFFFFFF;
            case 1:
                return 0x000000;
            case 2:
                return 0x00007F;
            case 3:
                return 0x007300;
            case 4:
                return 0xFF0000;
            case 5:
                return 0x7F0000;
            case 6:
                return 0x9C009C;
            case 7:
                return 0xFC7F00;
            case 8:
                return 0xFFFF00;
            case 9:
                return 0x00FC00;
            case 10:
                return 0x009393;
            case 11:
                return 0x00FFFF;
            case 12:
                return 0x0000FC;
            case 13:
                return 0xFF00FF;
            case 14:
                return 0x7F7F7F;
            case 15:
                return 0xD2D2D2;
        }

        return a;

    }

    private int[] getColorCodeString(String a) {
        char[] chars = a.toCharArray();
        int rest = 0;
        int back = 0;
        int front = 1;
        StringBuffer c = new StringBuffer();
        int i = 1;
        boolean iscolor = false;
        while (i < chars.length) {
            if (chars[i] == ',') {
                if (c.length() == 0 || iscolor) {
                    break;
                }
                front = Integer.parseInt(c.toString());
                rest = c.length() + 1;
                c = new StringBuffer();
                iscolor = true;
            } else {
                if (Character.isDigit(chars[i]) && c.length() < 2) {
                    c.append(chars[i]);
                } else {
                    break;
                }
            }
            i++;
        }

        if (c.length() > 0) {
            int k = Integer.parseInt(c.toString());
            if (iscolor) {
                back = k;
            } else {
                front = k;
            }
        }
        return new int[]{(front << 4) + back, (rest + c.length())};
    }








    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        if (so == null) {
            return false;
        }
        if (!IN) {
            IN = true;
            if (dir == Canvas.DOWN) {
                return true;
            }
        }
        if (dir == Canvas.DOWN) {
            IN = false;
            return false;
        }
        if (dir == Canvas.RIGHT) {
            Enumeration m = WLIrc.allwindows.elements();
            while (m.hasMoreElements()) {
                ScreenOutput window = (ScreenOutput)m.nextElement();
                if (window.getDisplayable().isShown()) {
                    ScreenOutput target;

                    if (m.hasMoreElements()) {
                        target = (ScreenOutput)m.nextElement();
                    } else {
                        target = (ScreenOutput)WLIrc.allwindows.firstElement();
                        WLIrc.left_position_window = 0;
                    }
                    target.witem.IN = false;

                    setWindowRightPosition(WLIrc.getElementPosition(target));

                    target.show();
                    return true;
                }
            }

            // no shown window was found, keep the focus on this item
            so.display.setCurrentItem(so.witem);


        } else if (dir == Canvas.LEFT) {
            int j;
            for (j = 0; j < WLIrc.allwindows.size(); j++) {
                ScreenOutput window = (ScreenOutput)WLIrc.allwindows.elementAt(j);
                if (window.getDisplayable().isShown()) {
                    ScreenOutput target;

                    if (j == 0) {
                        target = (ScreenOutput)WLIrc.allwindows.lastElement();
                        setWindowRightPosition(WLIrc.allwindows.size() -1);
                    } else {
                        target = (ScreenOutput)WLIrc.allwindows.elementAt(j - 1);
                    }
                    target.witem.IN = false;

                    int pos = WLIrc.getElementPosition(target);
                    if (pos < WLIrc.left_position_window) {
                        WLIrc.left_position_window = pos;
                    }

                    target.show();
                    return true;
                }
            }

            // no shown window was found, keep the focus on this item
            so.display.setCurrentItem(so.witem);

        }
        return true;
    }

    protected void setWindowRightPosition(int pos) {
        for (int i = WLIrc.left_position_window; i < WLIrc.allwindows.size(); i++) {
            if (hasSpaceForWindow(pos)) {
                return;
            } else {
                WLIrc.left_position_window++;
            }
        }
    }

    private boolean hasSpaceForWindow(int pos) {
        int tab_x = 0;

        if (WLIrc.left_position_window > 0) {
            tab_x = BUTTON_POSITION_WINDOW_WIDTH;
        }
        for (int i = WLIrc.left_position_window; i <= pos; i++) {
            ScreenOutput currentScreen = (ScreenOutput)WLIrc.allwindows.elementAt(i);
            tab_x += f.stringWidth(currentScreen.getName()) + SPACE_BETWEEN_WINDOWS;
            if (tab_x > width - BUTTON_POSITION_WINDOW_WIDTH) {
                return false;
            }
        }
        return true;
    }

    protected void traverseOut() {
        this.IN = false;
        super.traverseOut();
    }

    public void update() {
        this.repaint();
    }

    public synchronized void refreshGuiParameters () {
        v.removeAllElements();

        Enumeration enumeration = origmessage.elements();
        while (enumeration.hasMoreElements()) {
            addTextTextArea((Message)enumeration.nextElement());
        }
        // fewer lines may result, so the position stays within them
        position = Math.max(0, Math.min(position, v.size() - getMaxlinesScreen()));
        generategui(width, height);
    }


}
