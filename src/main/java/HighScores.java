/*
 * Keeps a grid of high-score tables in static arrays, one row per table, each row sorted ascending
 * so that lower scores rank first, and saves the whole grid as one record-store record. initTable
 * must run before insertScore, saveScores or loadScores, because they loop over the rows and
 * columns it sets. loadScores reads values back in the same row-major order that saveScores writes
 * them. handleKey and drawTypedText share typedText, lastKey and idleTicks to give multi-tap name
 * entry: drawTypedText counts frames, and pressing the same key again within ten frames cycles the
 * last letter instead of adding a new one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class HighScores
{
	public static int[][] scores = null;
	public static String[][] names = null;
	public static int rows = 0;
	public static int columns = 0;
	public static StringBuffer typedText = new StringBuffer(16);

	private static BitmapFont painter = null;
	private static int lastKey = -1;
	private static int cycleIndex = 0;
	private static int idleTicks = 0;

	// (SPACE 0) (1) (ABCÄ 2) (DEF 3) (GHI 4)
	// (JKL 5) (MNOÖ 6) (PQRS 7) (TUVÜ 8)
	// (WXYZ 9)
	private static final char[][] keyLetters = {{' ','0'},{'1'},{'A','B','C','Ä','2'},{'D','E','F','3'},
		{'G','H','I','4'},{'J','K','L','5'},{'M','N','O','Ö','6'},{'P','Q','R','S','7'},
		{'T','U','V','Ü','8'},{'W','X','Y','Z','9'}};

	public static final void initTable(int rows1, int columns1)
	{
		scores = new int[rows1][columns1];
		names = new String[rows1][columns1];
		for (int i = 0; i < rows1; i++)
		{
			for (int j = 0; j < columns1; j++)
			{
				names[i][j] = "玩家";
				// Defaults rise with the column (column 0 is 8000, column 1 is 8400), so every row
				// starts out sorted.
				scores[i][j] = (20 + j) * 400;
			}
		}
		rows = rows1;
		columns = columns1;
	}

	/**
	 * Returns the first column holding a strictly higher score, or -1 when no entry is higher; an
	 * equal score goes after existing ones, e.g. row {8000,8400,8800} with 8400 gives 2.
	 */
	public static final int findInsertIndex(int typeIdx, int score)
	{
		int insertCol = -1;
		for (int j = 0; j < columns; j++)
		{
			if (score < scores[typeIdx][j])
			{
				insertCol = j;
				break;
			}
		}
		return insertCol;
	}

	public static final int insertScore(int typeIdx, String name, int score)
	{
		int insertCol;
		if ((insertCol = findInsertIndex(typeIdx, score)) != -1)
		{
			// bubble down
			for (int j = columns - 1; j > insertCol; j--)
			{
				scores[typeIdx][j] = scores[typeIdx][j - 1];
				names[typeIdx][j] = names[typeIdx][j - 1];
			}
			scores[typeIdx][insertCol] = score;
			names[typeIdx][insertCol] = name;
		}
		return insertCol;
	}

	public static final void saveScores()
	{
		try
		{
			// delete the old table first
			RecordStore.deleteRecordStore("RenaultHS");
		}
		catch (Exception e)
		{
		}

		try
		{
			RecordStore store = null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);

			// iterate through table and write data
			for (int i = 0; i < rows; i++)
			{
				for (int j = 0; j < columns; j++)
				{
					data.writeInt(scores[i][j]);
					data.writeUTF(names[i][j]);
				}
			}
			byte[] buffer = bytes.toByteArray();

			store = RecordStore.openRecordStore("RenaultHS", true);
			try
			{
				store.addRecord(buffer, 0, buffer.length);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static final void loadScores()
	{
		try
		{
			RecordStore store = null;
			RecordEnumeration enumRecs = null;

			// read high-scores
			store = RecordStore.openRecordStore("RenaultHS", false);
			DataInputStream data;
			try
			{
				enumRecs = store.enumerateRecords(null, null, false);
				byte[] buffer = enumRecs.nextRecord();
				enumRecs.destroy();
				data = new DataInputStream(
					new ByteArrayInputStream(buffer));
			}
			finally
			{
				store.closeRecordStore();
			}

			// iterate through table and read data
			for (int i = 0; i < rows; i++)
			{
				for (int j = 0; j < columns; j++)
				{
					scores[i][j] = data.readInt();
					names[i][j] = data.readUTF();
				}
			}
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (Exception e)
		{
		}
	}

	public static final void setPainter(BitmapFont font)
	{
		painter = font;
		// Starting at 10 shows the marker at once and makes the first key press begin a new
		// letter.
		idleTicks = 10;
	}

	public static final void drawTypedText(Graphics g, int baseScrollY)
	{
		// flash cursor when no button is pressed
		if (idleTicks < 10)
		{
			painter.drawText(
				g, typedText.toString(), 88, baseScrollY, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			// show flashing marker
			painter.drawText(
				g, typedText.toString() + "*", 88, baseScrollY, Graphics.TOP | Graphics.HCENTER);
		}
		idleTicks++;
	}

	public static final boolean handleKey(int keyCode)
	{
		// handle clear-key
		if (keyCode == -7 || keyCode == -8)
		{
			if (typedText.length() > 0)
			{
				typedText.deleteCharAt(typedText.length() - 1);
			}
			cycleIndex = 0;
			// next key press starts a new letter
			lastKey = -1;
			return true;
		}
		// handle 0-9 alphabet enter ...
		if (keyCode == 994 || (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9))
		{

			// Canvas key codes for 1 to 9 are consecutive, so this gives the digit itself, which
			// indexes keyLetters.
			int typedKey = keyCode - Canvas.KEY_NUM0;
			// key code 994 stands for the 0 key
			if (keyCode == 994)
			{
				typedKey = 0;
			}

			// Pressing key 2 repeatedly within ten frames gives A, B, C, Ä, 2, then wraps back to
			// A.
			if (keyCode == lastKey && idleTicks < 10)
			{
				// select next letter on key
				cycleIndex++;
				if (cycleIndex >= keyLetters[typedKey].length)
				{
					cycleIndex = 0;
				}
			}
			else
			{
				cycleIndex = 0;
			}

			char letter = keyLetters[typedKey][cycleIndex];

			// replace same key letter or insert
			if (keyCode == lastKey && idleTicks < 10)
			{
				typedText.setCharAt(typedText.length() - 1, letter);
			}
			else if (typedText.length() < 16)
			{
				typedText.append(letter);
			}
			else
			{
				// At 16 characters, a new key replaces the last character instead of lengthening
				// the text.
				typedText.setCharAt(typedText.length() - 1, letter);
			}

			// update key-flip timers
			idleTicks = 0;
			lastKey = keyCode;

			return true;
		}
		return false;
	}

} // end of class HighScores
