/**
 * One line of text for a window. The type selects its colour: 1 normal, 2 action or own
 * highlight, 3 info and errors, 4 to 6 further colours.
 */
public class Message {
	protected String text;

	private int type;

	public Message(String text, int type) {
		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}
}
