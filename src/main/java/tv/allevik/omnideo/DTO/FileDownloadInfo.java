/*
 * Describes a downloadable file by name, length, CRC and URL, with a list of the files packed
 * inside it; toString puts the four main fields on one line.
 */
package tv.allevik.omnideo.DTO;

import java.util.List;

public class FileDownloadInfo {
	/**
	 * Inner, not static, so each FileInfo needs an enclosing FileDownloadInfo instance.
	 */
	public class FileInfo
	{
		public String FileName;
		public int FileLength;
	}

	public String FileName, FileCRC, DownloadFileUrl;
	public long FileLength;
	public List<FileInfo> PackFiles;

	@Override
	public String toString()
	{
		return String.format("FileName: %s, FileLength: %d, FileCRC: %s, DownloadFileUrl: %s", FileName, FileLength, FileCRC, DownloadFileUrl);
	}
}
