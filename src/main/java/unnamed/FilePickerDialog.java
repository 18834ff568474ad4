/*
 * Browses folders in a single-choice list dialog, starting at the given root. Choosing a folder
 * reopens the dialog inside it, choosing a file records it, and the positive button reports the
 * recorded file's absolute path. The title, button texts and listener must be set before show. The
 * listener is called only when a file was picked.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.Arrays;

public class FilePickerDialog implements DialogInterface.OnClickListener
{
	public interface SelectionListener
	{
		void onSelected(String path);
	}

	private final Context context;
	private File folder;
	private File[] files;
	private File picked;
	private String title;
	private String positiveText;
	private String negativeText;
	private SelectionListener listener;

	public FilePickerDialog(Context context, FileDialogProperties properties)
	{
		this.context = context;
		folder = properties.root;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setSelectionListener(SelectionListener listener)
	{
		this.listener = listener;
	}

	public void setPositiveButtonText(String text)
	{
		positiveText = text;
	}

	public void setNegativeButtonText(String text)
	{
		negativeText = text;
	}

	public void show()
	{
		files = folder.listFiles();
		// listFiles returns null when the folder is not a readable directory; in that case an
		// empty list is shown.
		if (files == null)
		{
			files = new File[0];
		}
		// File ordering compares path names; the same sorted array backs both the displayed names
		// and the click indexes.
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
		}
		// Reset on every show so a file picked in the previous folder is not reported after
		// moving.
		picked = null;
		new android.app.AlertDialog.Builder(context)
			.setTitle(title)
			.setSingleChoiceItems(names, -1, this)
			.setPositiveButton(positiveText, (dialog, which) ->
			{
				if (picked != null)
				{
					listener.onSelected(picked.getAbsolutePath());
				}
			})
			.setNegativeButton(negativeText, null)
			.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (files[which].isDirectory())
		{
			folder = files[which];
			// The old dialog closes and show builds a new one for the chosen folder.
			dialog.dismiss();
			show();
		}
		else
		{
			picked = files[which];
		}
	}
}
