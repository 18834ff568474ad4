/*
 * Draws the started home screen with Robolectric's native graphics mode, in which a Canvas
 * produces real pixels. Before drawing, print walks the decor view tree depth-first, so visible
 * texts come out in child order.
 */
package renz.javacodez.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (see README), prints what the home screen shows and saves it as target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest
{
	@Test
	public void launch() throws Exception
	{
		View screen = start(null).getWindow().getDecorView();
		print(screen);
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out by start.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must exist there.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/home.png"));
	}

	private static void print(View view)
	{
		// isShown is false if this view or any ancestor is not visible, so hidden labels are not
		// printed.
		if (view instanceof TextView && view.isShown())
		{
			System.out.println(((TextView) view).getText());
		}
		// Because the instanceof test sits in the loop condition, a leaf view loops zero times and
		// the casts only run on groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
