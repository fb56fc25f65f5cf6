/*
 * A File for a storage mount point that carries a display label; a null label never matches in
 * hasSameLabel.
 */
package app.files;

import java.io.File;

public class StorageDevice
  extends File
{
  public String label;
  
  public StorageDevice(String title, String path)
  {
    super(path);
    this.label = title;
  }
  
  public boolean hasSameLabel(StorageDevice dev)
  {
    if ((dev != null) && (this.label != null) && (this.label.equals(dev.label))) {
      return true;
    }
    return false;
  }
}
