import java.io.ByteArrayOutputStream;

/**
 * Keeps one record (record 1) of a javax.microedition.rms record store, read and written byte by
 * byte.
 */
final class RecordStore
{
	String name;
	byte[] data;
	int pos;
	ByteArrayOutputStream out;

	RecordStore(String s_name)
	{
		name = s_name;
	}

	/** Returns the record count; record 1, if there is one, is then read by read(). */
	final int openForRead()
	{
		data = new byte[0];
		pos = 0;
		try
		{
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
			int count = rs.getNumRecords();
			if(count>0) data = rs.getRecord(1);
			rs.closeRecordStore();
			return count;
		}
		catch(Exception ex) { return 0; }
	}

	final byte read()
	{
		return data[pos++];
	}

	final void openForWrite()
	{
		out = new ByteArrayOutputStream();
	}

	final void write(byte b)
	{
		out.write(b);
	}

	/** After openForWrite, replaces record 1 with what was written. */
	final void close()
	{
		if(out==null) return;
		try
		{
			byte[] bytes = out.toByteArray();
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
			if(rs.getNumRecords()>0) rs.setRecord(1, bytes, 0, bytes.length);
			else rs.addRecord(bytes, 0, bytes.length);
			rs.closeRecordStore();
		}
		catch(Exception ex) {}
		out = null;
	}
}
