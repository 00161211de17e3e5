package co.kr.ixlevia.misquare.js;

import java.util.Locale;

/**
 * One row of the upload file list: name, data (folder label or size in bytes) and full path,
 * ordered by name ignoring case.
 */
public class UpFileListHolder implements Comparable<UpFileListHolder>
{
	private String name;
	private String data;
	private String path;

	public UpFileListHolder(String name, String data, String path)
	{
		this.name = name;
		this.data = data;
		this.path = path;
	}

	public String getName() { return name; }
	public String getData() { return data; }
	public String getPath() { return path; }

	@Override
	public int compareTo(UpFileListHolder o)
	{
		return name.toLowerCase(Locale.US).compareTo(o.getName().toLowerCase(Locale.US));
	}
}
