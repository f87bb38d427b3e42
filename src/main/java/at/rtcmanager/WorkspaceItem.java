package at.rtcmanager;

/**
 * One row of the WorkspaceChooserActivity: a folder with its item count, date and path. The image
 * tag tells the kind of row ("directory_icon" or "directory_up").
 */
public class WorkspaceItem implements Comparable<WorkspaceItem> {

	private String name;
	private String data;
	private String date;
	private String path;
	private String image;

	public WorkspaceItem(String name, String data, String date, String path, String image) {
		this.name = name;
		this.data = data;
		this.date = date;
		this.path = path;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Sorts by name, ignoring case.
	 */
	@Override
	public int compareTo(WorkspaceItem o) {
		return name.compareToIgnoreCase(o.getName());
	}
}
