/*
 * Keeps one fixed-size byte block per numeric id as record 1 of a MIDP RecordStore named "rec"
 * plus the id. create or open must succeed before read or write, which return 0 while no store is
 * open. close releases the store and resets fileId to -1. Two static helpers add pictures to and
 * fetch pictures from a separate shared store, opening and closing it on each call.
 */
import javax.microedition.rms.RecordStore;

public class RecordFile
{
	private volatile static String recordPrefix = "rec";

	/**
	 * The phone's own picture store: one record per saved picture, numbered from 1.
	 */
	private volatile static String pictureStore = "mypicture";


	private volatile RecordStore recordStore = null;
	private volatile int fileId = -1;

	RecordFile()
	{
	}


	/**
	 * Returns true only when the store was empty and a zero-filled record of size bytes was added.
	 * For example, create(3, 64) opens "rec3". If that store already has a record, it stays open
	 * and the call returns false.
	 */
	public boolean create(int fileId, int size)
	{
		boolean ret = false;

		this.fileId = fileId;

		try
		{
			recordStore = RecordStore.openRecordStore(recordPrefix + this.fileId, true);
			if (0 >= recordStore.getNumRecords())
			{
				// 新規作成
				recordStore.addRecord(new byte[size], 0, size);
				ret = true;
			}
		}
		catch (Exception e)
		{
			Log.logInfo("ERROR! CFile.Create ");
			Log.logException(e);
		}
		return ret;
	}


	/**
	 * openRecordStore with true creates a missing store. The new empty store is closed again right
	 * away and the call reports false.
	 */
	public boolean open(int fileId)
	{
		this.fileId = fileId;
		try
		{
			recordStore = RecordStore.openRecordStore(recordPrefix + this.fileId, true);
			if ( 0 < recordStore.getNumRecords() )
			{
				// 存在した
				return true;
			}
			recordStore.closeRecordStore();
			// 存在しない
			recordStore= null;
			this.fileId = -1;
		}
		catch (Exception e)
		{
			Log.logInfo("ERROR! CFile.Open ");
			Log.logException(e);
		}
		return false;
	}


	/**
	 * Does nothing when no store is open.
	 */
	public void close()
	{
		try
		{
			if (null != recordStore)
			{
				recordStore.closeRecordStore();
				recordStore = null;
				fileId = -1;
			}
		}
		catch (Exception e)
		{
			Log.logInfo("ERROR! CFile.Close ");
			Log.logException(e);
		}

	}


	/**
	 * Returns the requested length whenever no exception occurs, and 0 after an exception.
	 */
	public int read(byte[] buffer, int offset, int length)
	{
		if (null == recordStore)
		{
			Log.logInfo("ERROR! CFile.Read Not Open");
			return 0;
		}

		byte[] pTemporary = null;
		try
		{
			if( 0 < recordStore.getNumRecords() )
			{
				CStrings.copyInto(buffer, 0, recordStore.getRecord(1), offset, length);
			}
		}
		catch (Exception e)
		{
			Log.logInfo("ERROR! CFile.Read ");
			Log.logException(e);
			length = 0;
		}

		return length;
	}


	/**
	 * Read-modify-write: the whole of record 1 is fetched, the bytes are overlaid, and the full
	 * record is stored back, so its size is unchanged.
	 */
	public int write(byte[] buffer, int offset, int length)
	{
		if (null == recordStore)
		{
			Log.logInfo("ERROR! CFile.Write Not Open");
			return 0;
		}

		byte[] pTemporary = null;
		try
		{
			if (0 < recordStore.getNumRecords() )
			{
				pTemporary = recordStore.getRecord(1);
				CStrings.copyInto(pTemporary, offset, buffer, 0, length);

				recordStore.setRecord(1, pTemporary, 0, pTemporary.length);
			}
		}
		catch (Exception e)
		{
			Log.logInfo("ERROR! CFile.Write ");
			Log.logException(e);
			length = 0;
		}

		return length;
	}


	/**
	 * Stores data as a new picture and returns its number, or -1 on failure.
	 */
	public static int findOffset(byte data[])
	{
		int id = -1;
		try
		{
			RecordStore store = RecordStore.openRecordStore(pictureStore, true);
			id = store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			Log.logInfo("ERROR! CFile.SavePicture ");
			Log.logException(e);
		}
		return id;
	}


	/**
	 * The length argument is the picture number findOffset returned; null when there is none.
	 */
	public static byte[] createBuffer(int length)
	{
		byte[] data = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore(pictureStore, true);
			data = store.getRecord(length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			Log.logInfo("ERROR! CFile.LoadPicture ");
			Log.logException(e);
		}
		return data;
	}
}
