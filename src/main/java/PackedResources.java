/*
 * Loads a packed resource file into memory once and serves its entries by name. The constructor
 * reads the whole file through readResource, then parses a header into parallel name, size and
 * offset arrays. readEntry finds a name in that table and copies the entry's bytes out of the
 * shared data array, and loadImage decodes those bytes as an image.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PackedResources {

	public byte[]	data;
	
	public int		entryCount;
	public String[]entryNames;
	public int[]	entrySizes;
	public int 	entryOffsets[];

	
	// Header: entry count, then per entry a char-length-prefixed name, its size and its offset
	public PackedResources(String path) {

		DataInputStream is = null;
		
		try {
			data = PackedResources.readResource(path);
			is = new DataInputStream(new ByteArrayInputStream(data));

			// The count is read as a signed short, and it sizes all three parallel arrays.
			entryCount = is.readShort();
			entryNames = new String[entryCount];
			entryOffsets = new int[entryCount];
			entrySizes = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				int len = is.readInt();
				// Stored names gain a leading slash, so callers of readEntry must pass names that
				// include it.
				entryNames[i] = "/";
				for (int j = 0; j < len; j++) {
					entryNames[i] = entryNames[i] + is.readChar();
				}
				entrySizes[i] = is.readInt();
				entryOffsets[i] = is.readInt();
			}
		} catch(IOException exception) {
		} finally {
			try {
				is.close();
			} catch(IOException exception2) {
			}
		}

	}

	
	
	/**
	 * Reads the whole stream in 1024-byte chunks, keeping full chunks in the vector and the
	 * partial last one in buffer, then joins them. For example, 2500 bytes leave two stored chunks
	 * and read = 452, so buff holds 2 * 1024 + 452 = 2500 bytes. It returns null for a null name,
	 * and on an exception it returns whatever buff held, which is null if the failure came before
	 * assembly.
	 */
	private static byte[] readResource(String name) {
        if(null == name) {
            return null;
        }
        
        DataInputStream is = null;
        byte []buff = null;
        
        try{
        	int 					read = 0, write = 0;
            int						BUFF_SIZE = 1024;
        	byte []					buffer = new byte[BUFF_SIZE];
            Vector<byte[]>vector = new Vector<byte[]>();
            
            is = new DataInputStream(name.getClass().getResourceAsStream(name));

            while(true) {
                // write holds the byte count from the previous pass and starts at 0, so the first
                // pass adds nothing.
                read += write;
                
                if(read == BUFF_SIZE) {
                    vector.addElement(buffer);
                    buffer = new byte[BUFF_SIZE];
                    read = 0;
                }
                
                if(-1 == (write = is.read(buffer, read, BUFF_SIZE - read))) {
                    break;
                }
            }

            int vectorSize = vector.size();

            buff = new byte[(vectorSize * BUFF_SIZE) + read];
            
            for(int i = 0; i < vectorSize; ++ i) {
                System.arraycopy(vector.elementAt(i), 0, buff, BUFF_SIZE * i, BUFF_SIZE);
            }
            if(read > 0) {
                System.arraycopy(buffer, 0, buff, BUFF_SIZE * vectorSize, read);
            }
        } catch(Exception e) {
            
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e){
            }
        }
        return buff;
    }

	public final Image loadImage(String name) throws IOException {
		byte[] buff = readEntry(name);
		return Image.createImage(buff, 0, buff.length);
	}

	public final byte[] readEntry(String name) throws IOException {

		int n = -1;
		for (int i = 0; i < entryCount; i++) {
			if (0 == name.compareTo(entryNames[i])) {
				n = i;
				break;
			}
		}

		// Offsets count from the start of data, so the stream skips that many bytes before copying
		// exactly size bytes.
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		is.skipBytes(entryOffsets[n]);
		byte[] buff = new byte[entrySizes[n]];
		is.readFully(buff, 0, buff.length);
		return buff;
	}

}
