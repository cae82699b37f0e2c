import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	private static final int
		CHAR_ENTER		= 0xFFFE,
		CHAR_CENTERED	= 0xFFFF;

	private static int CHOICE_OFFSETS[] = { 0, 3, 5, };

	private static int MENU_ORDER[] = new int[] { 0, 1, 2, 3, 4, 9, 11, 15, 16, 24, };

	private static int frameIndices[] = new int[] { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15, 16, };

	private static int archiveOffsets[];
	private static int directionTable[];
	private static int bankIds[];

	private static InputStream dataStream;

		private static char textChars[];							// usa o fn
		private static byte flags2;
		private static byte pendingTime;
		private static int lineHeight2;

		private static int cursorX, cursorX2;
		private static int maxWidth;
		private static int cursorIndex2;

		private static int bufferWidth;
		private static int bufferHeight;
		private static int bufferDepth;

		private static byte glyphWidths[];		// tamanhos
		private static byte glyphHeights[];		// alturas
		private static byte buffer2[];			// deslocamentos vertical
		private static byte glyphOriginX[];		// origens x
		private static byte frameData2[];		// origens y
		private static short glyphLinks[];		// índice das partes do caractere composto, -1 indica caractere simples
		private static short glyphBuffer[];
		private static byte packData[];
		private static byte partDy[];

		private static Layer textRenderer;
		private static int baseLine;
		private static int bufferWidth2;

		private static int currentMap = -1;
		private static byte mapTiles[][][];
		private static short frameData[][][];
		private static byte mapLayers[][][];
		private static int collisionMap[][];
		private static short savedLinks[][];
		private static Layer spriteSheets[];

		private static short cachedRuns[][];
		private static short cachedRunsByChar[][];
		private static short cachedKeys[];
		private static short cachedLineRuns[][];
		private static int cacheCount = 0;
		private static short tileMap[][];

		private static byte currentPack;
		// [0..6] pacote carregado em cada bloco, [7..13] primeiro índice, [14..20] quantidade
		private static short packInfo[] = new short[ 21 ];

		private static short lineCache[][] = new short[ 5 ][];
		private static byte lruCursor;		// renova-se sempre que um item expira

		private static short stringTable[][];
		private static int comboCounts[],entryIds[];
		private static boolean packLoaded;
		private static int cursorY3[];
		private static boolean busy2;

		public static short	 configValue;


		private static void loadFont( int id )
		{
			// A font is loaded once; later calls only keep the cached arrays, and restoreFont
			// makes them active.
			if( spriteSheets[ id ] != null ) // utiliza cache
				return;

			setArchive( "fn", CHOICE_OFFSETS );

			int i, j, pos;
			// Entry 1 + 2*id holds metrics and the next entry the glyph image; entry 0 is the
			// character table.
			byte data[] = readEntry( pos = 1 + ( id << 1 ) );
			int offset = 3;
			byte mode = data[0];
			byte pos2 = data[1];
			flags2 = data[2];

			int newFont = 0;

			// cabeçalho "FAC": formato novo, com caracteres compostos
			if( mode == 'F' && pos2 == 'A' && flags2 == 'C' )
			{
				newFont = 1;
				mode = data[3];
				pos2 = data[4];
				flags2 = data[5];
				offset = 6;
			}

			pendingTime = data[ offset++ ];
			baseLine = pos2;
			lineHeight2 = mode;

			bufferWidth = readBigEndianShort(data,offset);
			offset+=2;
			if( newFont==1 )	{
				// Position 9 equals offset here: six header bytes, one spacing byte, then the
				// two-byte simple count at 7 and 8.
				bufferHeight = readBigEndianShort(data,9);
				offset+=2;
			}
			bufferDepth = readBigEndianShort(data,offset);
			offset+=2;

			// buffer
			glyphWidths = new byte[ i = textChars.length ];
			glyphHeights = new byte[ i ];
			glyphOriginX = new byte[ i ];
			frameData2 = new byte[ i ];
			buffer2 = new byte[ i ];
			glyphLinks = new short[ i ];

			bufferWidth2=pendingTime;
			if(bufferHeight>0){
				// Two part slots per composite; s walks them in pairs, so glyphLinks holds the
				// even index of the first part.
				glyphBuffer = new short[ bufferHeight << 1 ];
				packData= new byte[ bufferHeight << 1 ];
				partDy= new byte[ bufferHeight << 1 ];
			}

			mapTiles[ id ] = new byte[ 5 ][];
			frameData[ id ] = new short[ 1 ][];
			collisionMap[ id ] = new int[ 6 ];
			mapLayers[ id ] = new byte[ 2 ][];

			int s = 0;

			// caracteres simples
			for( i = 0; i < bufferWidth; i++ )
			{
				// Each simple record is 7 bytes: a 2-byte character index, then width, height, x
				// origin, y origin and vertical offset.
				offset+= 2;
				j=readBigEndianShort(data,offset-2);

				glyphWidths[ j ] = data[ offset++ ];
				glyphHeights[ j ] = data[ offset++ ];
				glyphOriginX[ j ] = data[ offset++ ];
				frameData2[ j ] = data[ offset++ ];
				buffer2[ j ] = data[ offset++ ];

				glyphLinks[ j ] = -1;
			}

			// The last slot is the marker character appended by loadText; it must read as simple,
			// since the default 0 would send it into part 0.
			glyphLinks[ textChars.length - 1 ] = -1;

			// caracteres compostos: duas partes cada
			for( i = 0; i < bufferHeight; i++ )
			{
				// Each composite record is 13 bytes: index, width, height and vertical offset,
				// then two parts of 2-byte glyph, x byte and dy byte.
				offset+= 2;
				j=readBigEndianShort(data,offset-2);

				glyphWidths[ j ] = data[ offset++ ];
				glyphHeights[ j ] = data[ offset++ ];
				buffer2[ j ] = data[ offset++ ];
				glyphLinks[ j ] = (short)s;

				for( j = 0; j < 2; j++ )
				{
					offset+= 2;
					glyphBuffer[ s ] = (short)readBigEndianShort(data,offset-2);

					packData[ s ] = data[ offset++ ];
					partDy[ s ] = data[ offset++ ];

					s++;
				}
			}

			// Codes 0 and 1 are forced to simple glyphs of the font's space width, whatever the
			// file says for them.
			glyphWidths[ 0 ] = flags2;
			glyphLinks[ 0 ] = -1;
			glyphWidths[ 1 ] = flags2;
			glyphLinks[ 1 ] = -1;

			textRenderer = new Layer();
			textRenderer.load( readEntry( pos + 1 ), 0, false, false );
			textRenderer.setFrame( 0 );

			mapTiles[ id ][ 0 ] = glyphHeights;
			mapTiles[ id ][ 1 ] = glyphWidths;

			mapTiles[ id ][ 2 ] = buffer2;
			mapTiles[ id ][ 3 ] = packData;
			mapTiles[ id ][ 4 ] = partDy;

			frameData[ id ][ 0 ] = glyphBuffer;
			mapLayers[ id ][ 0 ] = glyphOriginX;
			mapLayers[ id ][ 1 ] = frameData2;
			savedLinks[ id ] = glyphLinks;
			collisionMap[ id ][ 0 ] = flags2;
			collisionMap[ id ][ 1 ] = pendingTime;
			collisionMap[ id ][ 2 ] = lineHeight2;
			collisionMap[ id ][ 3 ] = baseLine;
			collisionMap[ id ][ 4 ] = bufferHeight;
			collisionMap[ id ][ 5 ] = bufferDepth;

			spriteSheets[ id ] = textRenderer;

			// Loading also makes this font the active one.
			currentMap = id;

			// calcula tamanhos do composer
			char c;

			int i2 = textChars.length;
			cursorX = 0;
			cursorX2 = 0;
			maxWidth = 0;
			cursorIndex2 = 0;
			for( i = 0; i < i2; i++ )
			{
				// Records the largest height and vertical offset among letters, and separately
				// among capitals only.
				if( ( ( ( c = textChars[i] ) >= 'a' ) && ( c <= 'z' ) ) || isUpperCase(c) )
				{
					if( glyphHeights[ i ] > maxWidth )
						maxWidth = glyphHeights[ i ];

					if( buffer2[ i ] > cursorIndex2 )
						cursorIndex2 = buffer2[ i ];

					if( isUpperCase(textChars[i]))
					{
						if( glyphHeights[ i ] > cursorX )
							cursorX = glyphHeights[ i ];

						if( buffer2[ i ] > cursorX2 )
							cursorX2 = buffer2[ i ];
					}
				}
			}

			closeArchive();

			System.gc();
		}


		private static void restoreFont( int id )
		{
			final int saveTime = collisionMap[ id ][ 1 ];

			if( currentMap != id )
			{
				glyphHeights = mapTiles[ id ][ 0 ];
				glyphWidths = mapTiles[ id ][ 1 ];

				buffer2 = mapTiles[ id ][ 2 ];
				packData = mapTiles[ id ][ 3 ];
				partDy = mapTiles[ id ][ 4 ];

				glyphBuffer = frameData[ id ][ 0 ];

				glyphOriginX = mapLayers[ id ][ 0 ];
				frameData2 = mapLayers[ id ][ 1 ];
				glyphLinks = savedLinks[ id ];
				flags2 = (byte)collisionMap[ id ][ 0 ];
				pendingTime = (byte)collisionMap[ id ][ 1 ];
				lineHeight2 = collisionMap[ id ][ 2 ];
				baseLine = collisionMap[ id ][ 3 ];
				bufferHeight = collisionMap[ id ][ 4 ];

				bufferDepth = collisionMap[ id ][ 5 ];

				textRenderer = spriteSheets[ id ];
			}

			currentMap = id;
			// Spacing is restored on every call, even when the font is already active.
			bufferWidth2 = saveTime;
		}


		private static void loadText()
		{
			// já carregado?
			if( textChars != null )
				return;

			setArchive( "fn", CHOICE_OFFSETS );

			byte data[] = readEntry( 0 );
			int offset = 0, i, len = readBigEndianShort( data, 0 );
			offset += 2;

			textChars = new char[ len + 1 ];

			// One extra character is appended after the table, so every index from 0 to len is
			// valid.
			textChars[ len ] = '\u00b6';
			for( i = 0; i < len; i++ )
			{
				textChars[ i ] = (char)readBigEndianShort( data, offset );
				offset += 2;
			}

			closeArchive();
		}


		private static void drawString( Graphics g, String text, int x, int y, int flags )
		{
			// string buffer
			short glyphs[] = encodeText( text );
			drawGlyphs( g, glyphs, x, y, 0, glyphs.length - 1, flags );
		}


		// função base
		private static void drawGlyphs( Graphics g, short glyphs[], int x, int y, int startIdx, int endIdx, int flags )
		{
			if( startIdx >= glyphs.length )
				return;
			if( endIdx >= glyphs.length )
				return;

			if( ( flags & Graphics.BASELINE ) != 0 )
				y -= baseLine;
			else if( ( flags & Graphics.BOTTOM ) != 0 )
				y -= lineHeight2;
			else if( ( flags & Graphics.VCENTER ) != 0 )
				y -= lineHeight2 >> 1;

			if( ( flags & Graphics.HCENTER ) != 0 )
				x -= measureRange( glyphs, startIdx, endIdx ) >> 1;
			else if( ( flags & Graphics.RIGHT ) != 0 )
				x -= measureRange( glyphs, startIdx, endIdx );

			// y now sits on the baseline; drawGlyph lifts each glyph by its own vertical offset.
			y += baseLine;

			// memoriza a área útil
			int a = g.getClipX();
			int b = g.getClipY();
			int c = g.getClipWidth();
			int d = g.getClipHeight();

			int t;
			for( ; startIdx <= endIdx ; startIdx++ )
			{
				// Codes are read unsigned, since the two markers exceed the short range.
				if( ( t = (int)(glyphs[ startIdx ]&0xFFFF ) ) == CHAR_CENTERED )
					continue;

				if( t == CHAR_ENTER )
					x += flags2;
				else
				{
					drawGlyph( g, t, x, y );
					x += ( ( t & 0xFFFF ) == CHAR_ENTER ) ? flags2 : ( glyphWidths[ t & 0xFFFF ] + bufferWidth2 );
				}
			}

			// restaura área útil
			g.setClip( a, b, c, d );
		}


		private static void drawGlyph( Graphics g, int ch, int x, int y )
		{
			int idx;

			// caractere composto: desenha as partes
			while( ( idx = glyphLinks[ ch ] ) != -1 )
			{
				int xn;
				byte yn;

				// A negative second byte means the first part is shifted right by its magnitude
				// and the second part gets no horizontal shift; otherwise the first part is
				// shifted by the first byte and the second starts that many pixels further right
				// by the second byte.
				if( packData[ idx + 1 ] < 0 )
				{
					xn	= -packData[ idx + 1 ];
					yn	= 0;
				}
				else
				{
					xn = packData[ idx ];
					yn = packData[ idx + 1 ];
				}

				// Draws the first part recursively, then loops on the second part as the new
				// character, so a chain of composites through the second part costs no extra
				// recursion.
				drawGlyph( g, glyphBuffer[ idx ], x + xn, y + partDy[ idx ] );
				y += partDy[ idx + 1 ];
				x += yn;
				ch = glyphBuffer[ idx + 1 ];
			}

			// calcula nova área útil
			y -= buffer2[ ch ];

			final byte w = glyphWidths[ ch ];
			final byte h = glyphHeights[ ch ];

			// Origins are read as unsigned, 0 to 255.
			final int ax = ( (int)glyphOriginX[ ch ])&0xFF,	ay = ( (int)frameData2[ ch ])&0xFF;

			// memoriza a área útil
			final int a = g.getClipX(), b = g.getClipY(), c = g.getClipWidth(), d = g.getClipHeight();

			// define a nova clip para o char atual
			int ah = x, bh = y, cw = 0, dch = 0;
			boolean dontDraw = false;

			// Intersects the glyph box with the caller's clip; a glyph wholly outside it is
			// skipped rather than drawn with an empty clip.
			if( ( a >= ah ) && ( a < ( ah + w ) ) )
				ah = a;
			else if( a >= ah + w )
				dontDraw = true;
			else
				dontDraw = false;

			if( ( b >= bh ) && ( b < ( bh + h ) ) )
				bh = b;
			else if( b >= bh + h )
				dontDraw = true;

			if( ( a + c < x ) || ( b + d < y ) )
				dontDraw = true;

			if( ( x + w ) <= ( a + c ) )
				cw = x + w - ah;
			else
				cw = ( a + c ) - ah;

			if( ( y + h ) <= ( b + d ) )
				dch = y + h - bh;
			else
				dch = ( b + d ) - bh;

			if( dontDraw )
				return;

			g.setClip( ah, bh, cw, dch );
			// The whole sheet image is drawn so that the glyph origin (ax, ay) lands on (x, y);
			// the clip set above exposes only the w by h cell of this glyph.
			g.drawImage( textRenderer.images[ textRenderer.currentFrame ], x - ax, y - ay, Graphics.LEFT | Graphics.TOP );

			// restaura área útil
			g.setClip( a, b, c, d );
		}

		private static int measureRun( short glyphs[] )
		{
			return measureRange( glyphs, 0, glyphs.length - 1 );
		}

		private static int measureRange( short glyphs[], int startIdx, int endIdx )
		{
			int t, ret = 0, totalW = 0;

			if( glyphs != null )
			{
				for( ; startIdx <= endIdx ; startIdx++ )
				{
					if( ( t = (int)(glyphs[ startIdx ]&0xFFFF ) ) == CHAR_CENTERED )
					{
						continue;
					}
					else if( t == CHAR_ENTER )
					{
						// Result is the widest segment between line-break markers, not the total.
						if( totalW > ret )
							ret = totalW;
						totalW = 0;
					}
					else
					{
						totalW += ( (int)(glyphs[ startIdx ]&0xFFFF ) ) == CHAR_ENTER ? flags2 : ( glyphWidths[ (int)(glyphs[ startIdx ]&0xFFFF ) ] + bufferWidth2 );
					}
				}
			}

			if( totalW > ret )
				ret = totalW;
			// Every glyph adds its width plus spacing, so one trailing spacing is taken off:
			// widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12.
			return ret - bufferWidth2;
		}


		private static int countLines( short glyphs[], int width )
		{
			// Four header shorts, then two per line.
			return ( wrapLines( glyphs, width ).length - 4) / 2;
		}


		private static void selectFrame( int f )
		{
			textRenderer.setFrame( f );
		}


		private static boolean isUpperCase( char c )
		{
			if( c >= 'A' && c <= 'Z' ){
				return true;
			}
			return false;
		}


		private static int findCached( int key )
		{
			for( int i = 0; i < cacheCount; i++ )
			{
				if( cachedKeys[ i ] == key )
					return i;
			}
			return -1;
		}


		private static void clearCaches()
		{
			if( cachedRunsByChar != null )
			{
				for( int i = 0; i < 27; i++ )
					cachedRunsByChar[ i ] = null;
			}
			if( cachedLineRuns != null )
			{
				for( int i = 0; i < 59; i++ )
					cachedLineRuns[ i ] = null;
			}
		}


		private static short[] readShortArray( DataInputStream is )
		{
			short ret[] = null;
			try
			{
				short len;
				// Length-prefixed big-endian shorts; on a read failure the result is null if the
				// length was not read, else the array with unread entries left 0.
				ret = new short[ len = is.readShort() ];
				for( int i = 0; i < len; i++ )
					ret[ i ] = (short)( ( ( is.readByte() & 0xFF ) << 8 ) + (short)( is.readByte() & 0xFF ) );
			}
			catch( Exception e ) {}
			return ret;
		}


		private static String readString( DataInputStream is )
		{
			String s = null;
			try
			{
				// Null on any read failure.
				s = is.readUTF();
			}
			catch( Exception e ) {}
			return s;
		}


		private static short[] getCachedLines( int textId, int width )
		{
			int slot = findLineSlot( textId, true );
			// A cached wrap is reused only if width, spacing and font match the header written by
			// wrapLines.
			if( lineCache[ slot ] == null || lineCache[ slot ][ 1 ] != width || lineCache[ slot ][ 2 ] != bufferWidth2 || lineCache[ slot ][ 3 ] != currentMap )
			{
				lineCache[ slot ] = wrapLines( getPageData( textId ), width );
				lineCache[ slot ][ 0 ] = (short)textId;
			}
			return lineCache[ slot ];
		}


		// cabeçalho: -1, largura, espaçamento, fonte; depois pares (índice final, largura) por linha
		private static short[] wrapLines( short glyphs[], int width )
		{
			int lines[];
			( lines = new int[ ( glyphs.length << 1 ) + 4 ] )[ 0 ] = -1;
			lines[ 1 ] = width;
			lines[ 2 ] = bufferWidth2;
			lines[ 3 ] = currentMap;

			int count = 4;
			int lineStart = 0;
			int lineW = 0;
			int breakIdx = 0;
			int breakW = 0;

			for( short s = 0; s < glyphs.length; s++ )
			{
				int t;
				if( ( t = glyphs[ s ] & 0xFFFF ) == CHAR_ENTER )
				{
					lines[ count ] = s;
					count++;
					lines[ count ] = lineW;
					count++;
					lineStart = s + 1;
					lineW = 0;
					breakIdx = s;
					breakW = 0;
				}
				else
				{
					// ponto de quebra possível
					if( t == 0 || t == textChars.length - 1 )
					{
						breakIdx = s;
						breakW = lineW;
					}

					// The limit adds one spacing because lineW still carries the spacing after its
					// last glyph.
					if( ( lineW += ( glyphs[ s ] & 0xFFFF ) == CHAR_ENTER ? flags2 : ( glyphWidths[ glyphs[ s ] & 0xFFFF ] + bufferWidth2 ) ) > width + bufferWidth2 )
					{
						// sem ponto de quebra: corta no caractere anterior
						if( breakIdx == 0 || count > 4 && breakIdx == lines[ count - 2 ] )
						{
							breakIdx = s - 1;
							breakW = measureRange( glyphs, lineStart, s - 1 );
						}
						lines[ count ] = breakIdx;
						count++;
						lines[ count ] = breakW;
						count++;
						lineStart = breakIdx + 1;
						lineW = measureRange( glyphs, lineStart, s );
					}
				}
			}

			if( glyphs.length > 0 && lineStart != glyphs.length )
			{
				lines[ count ] = glyphs.length - 1;
				count++;
				lines[ count ] = lineW;
				count++;
			}

			// Indexes and widths are narrowed to short, so they must stay within 32767.
			short ret[] = new short[ count ];
			for( int i = 0; i < count; i++ )
				ret[ i ] = (short)lines[ i ];
			return ret;
		}


		private static int findLineSlot( int textId, boolean alloc )
		{
			int free = -1;
			for( int i = 0; i < 5; i++ )
			{
				if( lineCache[ i ] == null )
				{
					if( alloc && free < 0 )
						free = i;
				}
				else if( lineCache[ i ][ 0 ] == textId )
					return i;
			}

			if( free >= 0 )
				return free;

			// When full, the slot under lruCursor is dropped; evictLine then advances the cursor,
			// giving round-robin replacement over the 5 slots.
			if( alloc )
			{
				byte slot = lruCursor;
				evictLine( lruCursor );
				return slot;
			}
			// Without alloc a miss returns -1, which evictLine ignores.
			return -1;
		}


		private static void evictLine( int slot )
		{
			if( slot >= 0 && slot < 5 && lineCache[ slot ] != null )
			{
				if( lruCursor == slot )
					lruCursor = (byte)( ( lruCursor + 1 ) % 5 );
				lineCache[ slot ] = null;
			}
		}


		private static void initCaches()
		{
			loadText();

			tileMap = new short[ 723 ][];

			// dicionário
			for( int i = 0; i < 7; i++ )
				packInfo[ i ] = -1;

			cachedRunsByChar = new short[ 27 ][];

			cachedRuns = new short[ 27 ][];
			cachedKeys = new short[ 27 ];
			cacheCount = 0;

			// limpa
			for( int i = 0; i < 27; i++ )
				cachedKeys[ i ] = -1;

			cachedLineRuns = new short[ 59 ][];
		}


		private static void loadIndexes()
		{
			try {

				DataInputStream is = openResource("I");

				// First pass counts available packs to size comboCounts; the second stores, for
				// each, its position in the list.
				int numLan=is.readByte();
				// The table is indexed by pack id, so the second byte must be the highest id.
				stringTable = new short[is.readByte()+1][];
				entryIds= new int[numLan];
				int indexCount=0;
				for(int ix=0;ix<numLan;ix++) {
					int idx=is.readByte();
					entryIds[ix]=idx;
					if(packExists(idx))
					{
						stringTable[idx] = encodeText(readString(is));
						indexCount++;
					}else{
						readString(is);
					}
				}
				is.close();

				comboCounts = new int[indexCount];

				is = openResource("I");
				int numLan2=is.readByte();

				is.readByte();
				int comboCount=0;
				for(int ix=0;ix<numLan2;ix++) {
					int idx=is.readByte();
					entryIds[ix]=idx;
					readString(is);
					if(packExists(idx))
					{
						comboCounts[comboCount]=ix;
						comboCount++;
					}
				}

				is.close();
			}
			catch (Exception ex){
			}
		}


		private static void switchPack( int pack )
		{
			currentPack = (byte)pack;

			// limpa linhas + char caches
			cacheCount = 0;

			// The run cache is emptied before reloading, so loadPack rebuilds it for the new pack.
			for( int i = 0; i < 27; i++ ) cachedKeys[ i ] = -1;
			// Only blocks that were in use are reloaded; they now differ from currentPack, so
			// loadPack reads them.
			for( int i = 0; i < 7; i++ )
				if( packInfo[ i ] != -1 ) loadPack( i );
			for( int i = 0; i < 5; i++ ) lineCache[ i ] = null;
			clearCaches();
		}

		private static boolean packExists(int pack)
		{
			DataInputStream is = null;
			boolean ok=false;
			try{
				// A pack counts as present when its block 0 resource opens.
				if( ( is = openResource( "PACK" + pack +"_" + 0  ) ) != null )
				{
					ok=true;
					is.close();
				}
			}
			catch ( Exception e ) { ok=false; }
			return ok;
		}


		private static void loadPack( int i )
		{
			// A block already holding the current pack is not read again.
			if( packInfo[ i ] == currentPack ) return;

			try
			{
				DataInputStream is = openResource( "PACK" + currentPack + "_" + i );

				int start = 0, count = 0;
				try
				{
					// On a short header start and count stay 0 and nothing is loaded.
					start = is.readShort(); // frags iniciais
					count = is.readShort(); // qtd num files
				}
				catch ( Exception e ) {}

				packInfo[ i + 7 ] = (short)start;	// início
				packInfo[ i + 14 ] = (short)count;	// limite

				for( int j = 0, k; j < count; j++ )
				{
					k = start + j;
					tileMap[ k ] = readShortArray( is );

					// verifica runs
					boolean hasRun = false;	// por default "não" é run
					for( int m = 0; m < tileMap[ k ].length; m++ )
					{
						if( ( tileMap[ k ][ m ] & 0xFFFF ) == CHAR_CENTERED )
						{
							hasRun = true;
							break;
						}
					}

					// move?
					if( hasRun )
					{
						int cachedPos = -1, d;

						for( d = 0; d < cacheCount; d++ )
						{
							if( cachedKeys[ d ] == k )
							{
								cachedPos = d;
							}
						}

						if( cachedPos == -1 )
						{
							cachedRuns[ cacheCount ] = tileMap[ k ];
							cachedKeys[ cacheCount++ ] = (short)k;
						}
						else
						{
							// substitui um já existente
							cachedRuns[ cachedPos ] = tileMap[ k ];
							cachedKeys[ cachedPos ] = (short)k;
						}

						tileMap[ k ] = null;
					}
				}

				is.close();
				System.gc();

				// Set only after a full read, so a failed load leaves the block marked with its
				// old pack.
				packInfo[ i ] = (short)currentPack;		// define que o bloco atual corresponde ao correto

				if( !packLoaded )
					packLoaded=true;
			}
			catch ( Exception e ) {
			}
		}


		private static void unloadPack( int i )
		{
			if( packInfo[ i ] == -1 )
				return;

			int k = packInfo[ i + 7 ];
			short count = packInfo[ i + 14 ];

			for( int j = 0; j < count; j++ )
			{
				// libera a runtime
				tileMap[ k ] = null;

				// limpa o bloco associado
				int n;
				if( ( n = findCached( k ) ) > 0 )
					cachedRunsByChar[ n ] = null;

				// Wrapped lines cached under the same index are dropped with the entry.
				evictLine( findLineSlot( k, false ) );

				k++;
			}

			packInfo[ i ] = -1;		// define que o bloco atual é inválido
		}


		private static void unloadAllPacks()
		{
			for( int i = 0; i < 7; i++ )
				unloadPack( i );
		}


		private static void drawWrapped( Graphics g, short line[], int sx, int sy, int flags )
		{
			drawAligned( g, line, line.length - 1, sx, sy, flags );
		}


		private static void drawWrappedAt( Graphics g, int textId, int sx, int sy, int flags )
		{
			final short line[] = getPageData( textId );
			drawAligned( g, line, line.length - 1, sx, sy, flags );
		}


		private static void drawAligned( Graphics g, short line[], int endIdx, int sx, int sy, int flags )
		{
			int oldX = sx;
			int oldAlign = flags;

			// Horizontal alignment is applied here to the whole run and the flag removed, so
			// drawGlyphs does not apply it again.
			if( ( flags & Graphics.HCENTER ) != 0 )
			{
				oldX = sx - ( measureRange( line, 0, endIdx ) >> 1 );
				oldAlign = flags & ~Graphics.HCENTER;
			}
			else if( ( flags & Graphics.RIGHT ) != 0 )
			{
				oldX = sx - measureRange( line, 0, endIdx );
				oldAlign = flags & ~Graphics.RIGHT;
			}

			drawGlyphs( g, line, oldX, sy, 0, endIdx, oldAlign | Graphics.TOP );
		}


		private static boolean drawTextBox( Graphics g, int textId, int sx, int sy, int maxW, int flags1, int segLen, int flags2 )
		{
			return drawWrapped( g, getPageData( textId ), getCachedLines( textId, maxW ), sx, sy, maxW, flags1, segLen, flags2 );
		}


		private static boolean drawRunAt( Graphics g, short glyphs[], int sx, int sy, int maxW, int flags1, int flags2 )
		{
			return drawWrapped( g, glyphs, wrapLines( glyphs, maxW ), sx, sy, maxW, flags1, 0, flags2 );
		}
}
