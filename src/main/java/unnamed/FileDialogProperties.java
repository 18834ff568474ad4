/*
 * A plain settings holder; FilePickerDialog reads only root from it.
 */
package unnamed;

import java.io.File;

public class FileDialogProperties
{
	public int selectionMode;
	public int selectionType;
	public File root;
}
