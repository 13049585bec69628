/*
 * Keeps a small ranked list of texts in a MIDP record store, one record per rank, each record
 * holding an int priority followed by a UTF string. Record ids serve as 1-based positions. Insert
 * finds the slot for a priority, writes there and shifts each lower entry one id down, and
 * readRecords walks ids from 1 up to the store's next id. A RecordList holds its store open until
 * close is called.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordList
{
	public class RankedEntry
	{
		/**
		 * The record id this entry was read from, which is also its 1-based rank.
		 */
		int id;
		public int priority;
		public String text;
		RankedEntry(int id, int priority, String text)
		{
			this.id = id;
			this.priority = priority;
			this.text = text;
		}
		public String toString()
		{
			return id + ". " + text + " " + priority;
		}
	}

	/**
	 * Opens the named store, creating it if needed; capacity caps the ids writeRecord will touch,
	 * and higherPriorityFirst picks descending or ascending order.
	 */
	public RecordList(String storeName, int capacity, boolean higherPriorityFirst) throws RecordStoreException
	{
		this.storeName = storeName;
		this.higherPriorityFirst = higherPriorityFirst;
		this.capacity = capacity;

		store = RecordStore.openRecordStore(storeName, true);
	}

	public static boolean exists(String storeName)
	{
		// Opening without creating makes an absent store throw and yield false; a store that does
		// open is closed again at once.
		RecordStore test = null;
		try
		{
			test = RecordStore.openRecordStore(storeName, false);
			return true;
		}
		catch (RecordStoreException e)
		{
			return false;
		}
		finally
		{
			if (test != null)
			{
				try
				{
					test.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
				}
			}
		}

	}

	public void close()
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreException e)
			{
			}
		}
	}

	private int indexFor(int priority, Vector records)
	{
		// Returns the 1-based slot for a priority: past every entry that ranks ahead or ties,
		// before the first that ranks behind. With higherPriorityFirst and priorities 9, 5, 5, 2,
		// priority 5 passes 9, 5 and 5, then stops at 2 and gives 4, so ties keep insertion order.
		int index = 1;

		for (int i = 0; i < records.size(); i++)
		{
			RankedEntry rankedText = (RankedEntry) records.elementAt(i);

			if (higherPriorityFirst)
			{
				if (rankedText.priority < priority)
				{
					return index;
				}
				else
				{
					index++;
				}
			}
			else
			{
				if (rankedText.priority > priority)
				{
					return index;
				}
				else
				{
					index++;
				}
			}
		}

		return index;
	}

	public int findPosition(int priority)
	{
		return indexFor(priority, readRecords(false));
	}

	public void insert(String newText, int newPriority)
	{
		Vector existing = readRecords(false);
		int index = indexFor(newPriority, existing);

		// A position past capacity means the entry does not rank, and nothing is written; nor is
		// anything moved when the store refuses the new entry.
		if (index <= capacity && writeRecord(index, newText, newPriority))
		{
			// writeRecord refuses ids past capacity, so a full list drops its last entry: with
			// capacity 3 and an insert at slot 2, the old entries at ids 2 and 3 go to ids 3 and
			// 4, and id 4 is refused.
			for (int i = index - 1; i < existing.size(); i++)
			{
				// start at list object (0-based) after new index (1-based)
				RankedEntry lowerElement = (RankedEntry) existing.elementAt(i);
				writeRecord(i + 2, lowerElement.text, lowerElement.priority);
			}
		}
	}

	public boolean writeRecord(int recordId, String content, int priority)
	{
		try
		{
			int nextID = store.getNextRecordID();

			// Only an existing id or the very next one is accepted, so the list grows without
			// gaps; an id equal to nextID is appended with addRecord.
			if (recordId <= nextID && recordId <= capacity)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try
				{
					dos.writeInt(priority);
					dos.writeUTF(content);
				}
				catch (IOException e)
				{
					return false;
				}
				byte[] record = baos.toByteArray();

				if (recordId < nextID)
				{
					store.setRecord(recordId, record, 0, record.length);
				}
				else
				{
					store.addRecord(record, 0, record.length);
				}

				return true;
			}
			else
			{
				return false;
			}
		}
		catch (RecordStoreException e)
		{
			return false;
		}
	}

	public Vector list()
	{
		return readRecords(true);
	}

	public Vector readRecords(boolean asStrings)
	{
		Vector records = new Vector();

		try
		{
			// Ids are read in order. A missing or unreadable record is skipped by the inner catch,
			// while a record too short for priority and text ends the walk early.
			for (int i = 1; i < store.getNextRecordID(); i++)
			{
				try
				{
					byte[] record = store.getRecord(i);
					ByteArrayInputStream bais = new ByteArrayInputStream( record );
					DataInputStream dis = new DataInputStream( bais );
					try
					{
						int priority = dis.readInt();
						String text = dis.readUTF();
						RankedEntry re = new RankedEntry( i, priority, text );
						if (!asStrings)
						{
							records.addElement(re);
						}
						else
						{
							records.addElement(re.toString());
						}
					}
					catch ( EOFException e )
					{
						/* end of stream reached, finish */
						return records;
					}
				}
				catch (Exception e)
				{
					/* means an invalid record - skip */
				}
			}
		}
		catch (RecordStoreException e)
		{
			return records;
		}
		catch (Exception e)
		{
			return records;
		}

		return records;
	}

	private RecordStore store = null;
	private String storeName;
	private boolean higherPriorityFirst;
	private int capacity;

}
