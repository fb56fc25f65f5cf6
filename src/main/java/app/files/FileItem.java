/*
 * Models one entry in a file or cloud listing and carries it between Android components through
 * Parcel. Each constructor fills the fields from a different source: a path and name, a file's
 * size and date, a Google Drive file object in JSON, a Parcel or a CloudItem. fileType holds a
 * code (0 folder, 1 unknown, 2 image, 3 pdf, 4 word, 5 excel, 6 txt, 7 ppt, 8 hwp) that indexes
 * iconResIds, and getFileTypeOf derives it from a name's extension. writeToParcel and the Parcel
 * constructor must use the same field order.
 */
package app.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.huawei.R;

import app.cloud.CloudItem;
import app.log.AnalyticsTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class FileItem
  implements Parcelable
{
  /**
   * Indexed by fileType, so the first nine entries must stay in the order of the codes returned by
   * getFileTypeOf and set by the JSON constructor.
   */
  public static final int[] iconResIds = { R.drawable.icon_folder, R.drawable.icon_file_unknown, R.drawable.icon_file_image, R.drawable.icon_file_pdf, R.drawable.icon_file_word, R.drawable.icon_file_excel, R.drawable.icon_file_txt, R.drawable.icon_file_ppt, R.drawable.icon_file_hwp, R.drawable.icon_up, R.drawable.icon_notes, R.drawable.icon_notepads, R.drawable.icon_notepad, R.drawable.icon_notepad };
  public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>()
  {
    public FileItem createFromParcel(Parcel in)
    {
      return new FileItem(in);
    }
    
    public FileItem[] newArray(int size)
    {
      return new FileItem[size];
    }
  };
  /**
   * The JSON and CloudItem constructors set 0 for a folder and 1 for a file.
   */
  public int folderFlag;
  public String name;
  public String path;
  public String sizeText;
  public String mimeType;
  public int fileType;
  public CloudItem source;
  public int extraFlags;
  
  protected FileItem() {}
  
  /**
   * fileType takes the same value as folder, so 0 picks the folder icon and 1 the unknown-file
   * icon.
   */
  public FileItem(String path_, String name_, int folder)
  {
    this.folderFlag = folder;
    this.name = name_;
    this.path = path_;
    this.fileType = folder;
  }
  
  /**
   * Always a file entry; the type comes from the name's extension, and the given MIME type is
   * stored unchanged.
   */
  public FileItem(String path_, String name_, String mime)
  {
    this.folderFlag = 1;
    this.name = name_;
    this.path = path_;
    this.fileType = getFileTypeOf(this.name);
    this.mimeType = mime;
  }
  
  public FileItem(String path_, String name_, int folder, long size, String lastModified)
  {
    this.folderFlag = folder;
    this.name = name_;
    this.path = path_;
    this.fileType = getFileTypeOf(name_);
    
    // Integer division picks the unit. For 500 bytes the KB text is "0", giving "500b". 3,000,000
    // bytes is 2929 KB, which is above 1024 and gives "2Mb". 1,048,576 bytes is exactly 1024 KB,
    // which is not above 1024, so it gives "1024kb".
    String size_kb = "" + size / 1024L;
    if (size_kb.equals("0")) {
      size_kb = size + "b";
    } else if (Long.parseLong(size_kb) > 1024L) {
      size_kb = Long.parseLong(size_kb) / 1024L + "Mb";
    } else {
      size_kb = size_kb + "kb";
    }
    this.sizeText = (size_kb + " " + '•' + " " + lastModified);
  }
  
  /**
   * The folder MIME type makes a folder whose path is the Drive id; other MIME types map to a
   * fileType by exact match or by substring. A missing required key throws, and the outer catch
   * logs it, leaving only the fields set so far.
   */
  public FileItem(JSONObject object)
  {
    try
    {
      this.name = object.getString("title");String mime;
      if (((mime = object.getString("mimeType")) != null) && (mime.length() > 0))
      {
        if ("application/vnd.google-apps.folder".equals(mime))
        {
          this.folderFlag = 0;
          this.fileType = 0;
          this.path = object.getString("id");
        }
        else
        {
          if ("application/pdf".equals(mime)) {
            this.fileType = 3;
          } else if (("application/msword".equals(mime)) || (mime.indexOf(".document") >= 0)) {
            this.fileType = 4;
          } else if (("application/vnd.ms-excel".equals(mime)) || ("application/vnd.google-apps.form".equals(mime)) || (mime.indexOf("sheet") >= 0)) {
            this.fileType = 5;
          } else if ("text/plain".equals(mime)) {
            this.fileType = 6;
          } else if (("application/vnd.ms-powerpoint".equals(mime)) || (mime.indexOf("presentation") >= 0)) {
            this.fileType = 7;
          } else if (("application/vnd.google-apps.drawing".equals(mime)) || ("application/vnd.google-apps.photo".equals(mime)) || (mime.indexOf("image") >= 0)) {
            this.fileType = 2;
          } else {
            this.fileType = 1;
          }
          this.folderFlag = 1;
        }
      }
      else
      {
        this.fileType = 1;
        this.folderFlag = 1;
      }
      // Only recognised types get a path, so unknown files (1) keep a null path. The download URL
      // is taken first. It is then replaced by the JPEG export link for images, or the PDF export
      // link for the others, when exportLinks has it. A missing export link is logged and the
      // download URL stays.
      if (this.fileType > 1)
      {
        if ((this.path = object.optString("downloadUrl")).isEmpty()) {
          this.path = null;
        }
        try
        {
          this.path = object.getJSONObject("exportLinks").getString(this.fileType == 2 ? "image/jpeg" : "application/pdf");
        }
        catch (JSONException e)
        {
          AnalyticsTracker.logError(e);
        }
      }
    }
    catch (Exception e)
    {
      AnalyticsTracker.logError(e);
    }
  }
  
  /**
   * Reads fields in the exact order writeToParcel writes them; changing one side alone misreads
   * every later field.
   */
  public FileItem(Parcel in)
  {
    this.folderFlag = in.readInt();
    this.fileType = in.readInt();
    
    this.name = in.readString();
    this.path = in.readString();
    this.sizeText = in.readString();
    this.mimeType = in.readString();
    this.extraFlags = in.readInt();
    this.source = ((CloudItem)in.readParcelable(CloudItem.class.getClassLoader()));
  }
  
  /**
   * Folders get fileType 0 without looking at any extension; files are typed by getFileTypeOf
   * applied to the name field.
   */
  public FileItem(CloudItem source)
  {
    this.folderFlag = (source.isFile() ? 1 : 0);
    this.name = source.getPath();
    this.path = source.getName();
    if (source.isFolder()) {
      this.fileType = 0;
    } else {
      this.fileType = getFileTypeOf(this.name);
    }
    this.source = source;
  }
  
  /**
   * Compares type, name and path. The argument must be a FileItem, and both name and path must be
   * non-null, or the cast or the equals call throws.
   */
  public boolean equals(Object o)
  {
    FileItem in = (FileItem)o;
    
    return (this.fileType == in.fileType) && (this.name.equals(in.name)) && (this.path.equals(in.path));
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(this.folderFlag);
    dest.writeInt(this.fileType);
    
    dest.writeString(this.name);
    dest.writeString(this.path);
    dest.writeString(this.sizeText);
    dest.writeString(this.mimeType);
    dest.writeInt(this.extraFlags);
    dest.writeParcelable(this.source, flags);
  }
  
  /**
   * Only the text after the last dot counts, lowercased, so "Photo.JPG" gives 2 and "report.docx"
   * gives 4. A null name, a name with no dot or an unlisted extension gives 1.
   */
  public static int getFileTypeOf(String name)
  {
    if (name != null)
    {
      int dotIndex = name.lastIndexOf('.');
      if (dotIndex >= 0)
      {
        String ext = name.substring(dotIndex + 1).toLowerCase();
        if ("pdf".equals(ext)) {
          return 3;
        }
        if (("doc".equals(ext)) || ("docx".equals(ext))) {
          return 4;
        }
        if (("xls".equals(ext)) || ("xlsx".equals(ext))) {
          return 5;
        }
        if ("txt".equals(ext)) {
          return 6;
        }
        if (("ppt".equals(ext)) || ("pptx".equals(ext))) {
          return 7;
        }
        if ("hwp".equals(ext)) {
          return 8;
        }
        if (("jpg".equals(ext)) || ("png".equals(ext)) || ("gif".equals(ext)) || ("bmp".equals(ext)) || ("jpe".equals(ext)) || ("jpeg".equals(ext))) {
          return 2;
        }
      }
    }
    return 1;
  }
}
