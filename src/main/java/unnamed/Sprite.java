/*
 * Animates one sprite from a SpriteSheet's byte data and keeps a tree of sub-sprites under it.
 * setMap attaches a sheet and setFrame selects a frame, whose data is a step table plus optional
 * 9-byte child records. advance moves time forward by speed in 1/256-tick units through
 * advanceFrame, which starts record children at their start tick through updateChildren. paintAt
 * draws the current step and recursively draws slot children and those behind-or-in-front layers.
 * The flags word holds state shared by every method: bits 0-2 are this sprite's transform, bits
 * 24-26 a child's base transform and bits 28-30 the current step's transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite extends GameUtil
{
	/**
	 * Index of the current step in the frame's step table.
	 */
	short sequenceStep;
	/**
	 * Time spent in the current step, in 1/256 of a tick.
	 */
	int sequenceTime;
	/**
	 * Bits used here: 8 loops the sequence, 16 stopped, 32 animated, 64 detached child, 128
	 * removed, 256 drawn behind the parent, 1024 hidden from paint, 2048 released once stopped,
	 * 4096 skips the next advance.
	 */
	int flags;
	/**
	 * Tile, offsetX and offsetY are copied from the current step's record by advanceFrame.
	 */
	short tileId;
	short offsetX;
	short offsetY;
	/**
	 * Byte offset in map.extraData of the current frame's header.
	 */
	int sequenceOffset;
	/**
	 * Byte offset of the first 9-byte child record of the current frame, or -1 when the frame has
	 * none.
	 */
	int childRecordBase;
	/**
	 * For a record child this holds the record number, which updateChildren uses to find the
	 * child's start tick.
	 */
	short layer;
	/**
	 * 256 advances one tick per advance call, 512 two ticks, 0 freezes time.
	 */
	int speed;
	/**
	 * Current frame of map, -1 when none is set, so the next setFrame always applies.
	 */
	short currentIndex;
	short attribute;
	SpriteSheet map;
	/**
	 * Positions are fixed point, shifted left by GameScene.zoomShift; shifting right gives pixels.
	 */
	int posX;
	int posY;
	/**
	 * Unscaled offset of an attached child from its parent, mirrored by the parent's transform in
	 * paintAt.
	 */
	short childOffsetX;
	short childOffsetY;
	/**
	 * Whole ticks since the frame started.
	 */
	int sequenceIndex;
	/**
	 * Tick at which children were last started, -1 when none, so a tick starts them only once.
	 */
	int lastIndex;
	/**
	 * Parallel per-cell arrays of kind and value bytes, passed to the sheet's loadFrame.
	 */
	byte[] cellKinds;
	byte[] cellValues;
	/**
	 * Slots for record children, sized by the sheet's paletteCount and filled at the slot named in
	 * byte 8 of each record.
	 */
	Sprite[] children;
	Sprite[] indexedChildren;
	/**
	 * Indices of the created entries of indexedChildren, one byte each, read back with & 255.
	 */
	byte[] indexedChildIds;


	/**
	 * Flag 4096 makes the first advance call do nothing, and speed 256 runs one tick per advance.
	 */
	public Sprite()
	{
		currentIndex = -1;
		lastIndex = -1;
		speed = 256;
		flags = 4096;
	}


	/**
	 * Reassigning the same sheet does nothing. On a change the old sheet's use count drops and
	 * every child built from it is released before the count on the new sheet rises. currentIndex
	 * is reset so the next setFrame is not skipped as a repeat.
	 */
	public void setMap( SpriteSheet newMap )
	{
		if ( newMap != map )
		{
			currentIndex = -1;
			if ( map != null )
			{
				map.loadedCount--;
				removeChildren();
				removeAllIndexedChildren();
			}
			if ( newMap != null )
			{
				newMap.loadedCount++;
				if ( newMap.paletteCount > 0 )
				{
					children = new Sprite[ newMap.paletteCount ];
				}
			}
			map = newMap;
		}
	}


	public SpriteSheet getMap()
	{
		return map;
	}


	/**
	 * Drops the sheet, which also releases all children, then marks this sprite stopped with speed
	 * 0.
	 */
	public void release()
	{
		setMap( null );
		stop();
	}


	/**
	 * Mode 3 only changes the frame and keeps existing children. keepAnimated sets or clears flag
	 * 8, which decides whether the sequence loops.
	 */
	public void gotoFrame( int frameIndex , boolean keepAnimated , boolean preserveState )
	{
		applyEventsMode( frameIndex , preserveState , null , 3 );
		setVisible( keepAnimated );
	}


	public void gotoFrameWithEvents( int frameIndex , boolean keepAnimated , boolean preserveState , int[] childFrames , int[] indexedChildFrames )
	{
		applyEvents( frameIndex , preserveState , childFrames , indexedChildFrames );
		setVisible( keepAnimated );
	}


	/**
	 * A negative frame index leaves everything untouched. Otherwise the frame is set with its old
	 * children released. GameScene.fullMask is recognised by identity and means every entry, while
	 * any other array lists entry numbers to create.
	 */
	public void applyEvents( int frameIndex , boolean preserveState , int[] childFrames , int[] indexedChildFrames )
	{
		int i;
		if ( frameIndex < 0 )
		{
			return;
		}
		setFrame( frameIndex , preserveState , true );
		if ( childFrames != null )
		{
			if ( childFrames == GameScene.fullMask )
			{
				createChildren();
			}
			else
			{
				for ( i = 0; i < childFrames.length; i++ )
				{
					createChild( childFrames[ i ] );
				}
			}
			updateChildren( false );
		}
		if ( indexedChildFrames != null )
		{
			if ( indexedChildFrames == GameScene.fullMask )
			{
				createAllIndexedChildren();
			}
			else
			{
				for ( i = 0; i < indexedChildFrames.length; i++ )
				{
					getIndexedChild( indexedChildFrames[ i ] );
				}
			}
		}
	}


	/**
	 * Mode 0 is applyEvents without indexed children. Modes 1 to 5 set the frame but keep existing
	 * children. Mode 1 hides them and marks them for release once they stop. Mode 2 creates listed
	 * ones, with a forced restart only for an explicit list. Mode 4 hides them from paint, mode 5
	 * shows them again, and mode 3 does only the frame change. Other modes only set the frame.
	 */
	public void applyEventsMode( int frameIndex , boolean preserveState , int[] childFrames , int mode )
	{
		int i;
		if ( mode == 0 )
		{
			applyEvents( frameIndex , preserveState , childFrames , null );
			return;
		}
		if ( frameIndex < 0 )
		{
			return;
		}
		setFrame( frameIndex , preserveState , false );
		if ( mode == 1 )
		{
			if ( children != null )
			{
				for ( i = 0; i < children.length; i++ )
				{
					if ( children[ i ] != null )
					{
						children[ i ].setVisible( false );
						children[ i ].flags |= 2048;
					}
				}
			}
			return;
		}
		switch ( mode )
		{
		case 2:
			if ( childFrames == GameScene.fullMask )
			{
				createChildren();
			}
			else if ( childFrames != null )
			{
				for ( i = 0; i < childFrames.length; i++ )
				{
					createChild( childFrames[ i ] );
				}
				updateChildren( true );
			}
			break;
		case 3:
			break;
		case 4:
			if ( children != null )
			{
				for ( i = 0; i < children.length; i++ )
				{
					if ( children[ i ] != null )
					{
						children[ i ].flags |= 1024;
					}
				}
			}
			break;
		case 5:
			if ( children != null )
			{
				for ( i = 0; i < children.length; i++ )
				{
					if ( children[ i ] != null )
					{
						children[ i ].flags &= -1025;
					}
				}
			}
			break;
		}
	}


	/**
	 * Frame numbers wrap, so with 5 offsets (4 frames) index 6 becomes 2. Setting the frame
	 * already current is ignored. Otherwise the step table is located and the step and time are
	 * kept when allowed. advanceFrame(false) then loads the step's tile and offsets without moving
	 * time, and the stopped flag is cleared.
	 */
	public void setFrame( int frameIndex , boolean keepState , boolean resetChildren )
	{
		if ( frameIndex >= map.extraOffsets.length - 1 )
		{
			frameIndex %= map.extraOffsets.length - 1;
		}
		if ( currentIndex == frameIndex )
		{
			return;
		}
		currentIndex = ( short ) frameIndex;
		final int offsetInt = map.extraOffsets[ frameIndex ] & 65535;
		sequenceOffset = offsetInt;
		// size of the step table; any bytes after it hold the 9-byte child records
		final int framesSize = ( map.extraData[ offsetInt ] & 255 ) * 6 + ( ( map.extraData[ offsetInt + 1 ] & 15 ) + ( ( map.extraData[ offsetInt + 1 ] & 240 ) >> 4 ) ) * 5;
		// Example: 3 steps and a second byte of 0x21 give 3*6 + (1+2)*5 = 33 bytes. In a 60-byte
		// frame, child records start at offset + 35.
		if ( framesSize < ( map.extraOffsets[ frameIndex + 1 ] & 65535 ) - offsetInt - 2 )
		{
			childRecordBase = offsetInt + 2 + framesSize;
		}
		else
		{
			childRecordBase = -1;
		}
		sequenceIndex = 0;
		lastIndex = -1;
		// When the old step still exists in the new frame, sequenceIndex is rebuilt as the
		// whole-tick durations of earlier steps plus the elapsed ticks of the current one.
		if ( keepState || sequenceStep >= ( map.extraData[ offsetInt ] & 255 ) )
		{
			sequenceStep = 0;
			sequenceTime = 0;
		}
		else
		{
			int i = offsetInt + 2;
			for ( int j = 0; j < sequenceStep; j++ )
			{
				sequenceIndex += ( map.extraData[ i ] & 255 );
				i += 6;
			}
			sequenceIndex += ( sequenceTime >> 8 );
		}
		advanceFrame( false );
		flags &= -17;
		if ( resetChildren )
		{
			removeChildren();
		}
	}


	/**
	 * Stopping zeroes speed, so a later restart must set speed again (updateChildren does this for
	 * children).
	 */
	public void stop()
	{
		flags |= 16;
		speed = 0;
	}


	/**
	 * Compares in pixel units, dropping the fixed-point fraction.
	 */
	public boolean checkSimple( short[] data , int index , int mode )
	{
		return testCompareOperands( data , index , mode , posX >> GameScene.zoomShift , posY >> GameScene.zoomShift );
	}


	/**
	 * Bit 1 requires data[index] to name this sheet. Bit 2 also checks the frame, and bit 4 also
	 * checks the step, consuming one extra word each. Bits 2 and 4 are ignored without bit 1, and
	 * then only the stopped state is returned.
	 */
	public boolean testFlag( short[] data , int index , int mode )
	{
		if ( ( mode & 1 ) != 0 )
		{
			if ( GameScene.sprites[ data[ index++ ] ] != map )
			{
				return false;
			}
			if ( ( mode & 2 ) != 0 )
			{
				if ( currentIndex != data[ index++ ] )
				{
					return false;
				}
				if ( ( mode & 4 ) != 0 && sequenceStep != data[ index ] )
				{
					return false;
				}
			}
			return true;
		}
		return isStopped();
	}


	public void loadState( short[] data , int index , boolean keepAnimated )
	{
		if ( keepAnimated )
		{
			resetIndex = -1;
		}
		applyState( this , data , ( short ) index );
	}


	/**
	 * A sprite given itself as parent gets no parent, which avoids a loop.
	 */
	public void setParent( Sprite owner )
	{
		if ( owner == this )
		{
			owner = null;
		}
		super.setParent( owner );
	}


	/**
	 * Mode 1 replaces the low 7 bits and keeps the rest, so 0x0185 with 3 becomes 0x0183. Mode 2
	 * keeps the low 7 bits and ORs in layer. Any other mode replaces the whole value.
	 */
	public void setLayer( int mode , int layer )
	{
		if ( mode == 1 )
		{
			this.layer = ( short ) ( ( this.layer & -128 ) | layer );
		}
		else if ( mode == 2 )
		{
			this.layer = ( short ) ( ( this.layer & 127 ) | layer );
		}
		else
		{
			this.layer = ( short ) layer;
		}
	}


	public void setChildOffset( int x , int y )
	{
		childOffsetX = ( short ) x;
		childOffsetY = ( short ) y;
	}


	/**
	 * When convertToFixed is set, x and y are pixels and are shifted into fixed point.
	 */
	public void setPosition( int x , int y , boolean convertToFixed )
	{
		posX = x;
		posY = y;
		if ( convertToFixed )
		{
			posX <<= GameScene.zoomShift;
			posY <<= GameScene.zoomShift;
		}
	}


	public void translate( int dx , int dy )
	{
		posX += dx;
		posY += dy;
	}


	/**
	 * Reads three words (layer, attribute, state index into GameScene.extraData) and hands the
	 * words after them to the superclass.
	 */
	public void readData( short[] data , int index )
	{
		int i = index;
		layer = data[ i++ ];
		attribute = data[ i++ ];
		short stateIndex = data[ i++ ];
		applyState( this , GameScene.extraData , stateIndex );
		super.readData( data , i );
	}


	/**
	 * dataA gives an unsigned word offset into dataB; negative indices are ignored.
	 */
	public void loadSequence( int sequenceIndex )
	{
		if ( sequenceIndex >= 0 )
		{
			readCellData( GameScene.dataB , GameScene.dataA[ sequenceIndex ] & 65535 );
		}
	}


	/**
	 * The record has a word with flag bits in its low 6 bits and the sheet index above them, then
	 * frame, speed and mapping count. Next come that many kind<<8|value words and then two lists.
	 * For example 200 ORs 8 into flags and selects sheet 3. Flag bits are only added, never
	 * cleared. The sheet is loaded with the mappings before being attached, and the returned index
	 * points just past the record.
	 */
	public int readCellData( short[] data , int index )
	{
		int i = index + 1;
		int flagsBits = data[ index ] & 65535;
		index = i + 1;
		flags |= flagsBits & 63;
		int setIndex = flagsBits >> 6;
		int frameIndex = data[ i ] & 65535;
		i = index + 1;
		speed = data[ index ];
		short numMappings = data[ i++ ];
		cellKinds = new byte[ ( int ) numMappings ];
		final int[] kinds = new int[ ( int ) numMappings ];
		cellValues = new byte[ ( int ) numMappings ];
		final int[] values = new int[ ( int ) numMappings ];
		for ( int j = 0; j < numMappings; j++ )
		{
			final int packed = data[ i++ ] & 65535;
			cellKinds[ j ] = ( byte ) ( packed >> 8 );
			kinds[ j ] = ( packed >> 8 ) & 255;
			cellValues[ j ] = ( byte ) ( packed & 255 );
			values[ j ] = ( packed & 255 );
		}
		// a count of -1 selects every entry, 0 selects none
		short listCount = data[ i++ ];
		final int[] unusedChildList = null;
		int[] childList;
		if ( listCount == -1 )
		{
			childList = GameScene.fullMask;
		}
		else if ( listCount == 0 )
		{
			childList = null;
		}
		else
		{
			childList = new int[ ( int ) listCount ];
			for ( int k = 0; k < listCount; k++ )
			{
				childList[ k ] = data[ i++ ];
			}
		}
		listCount = data[ i++ ];
		final int[] unusedIndexedList = null;
		int[] indexedList;
		if ( listCount == -1 )
		{
			indexedList = GameScene.fullMask;
		}
		else if ( listCount == 0 )
		{
			indexedList = null;
		}
		else
		{
			indexedList = new int[ ( int ) listCount ];
			for ( int k = 0; k < listCount; k++ )
			{
				indexedList[ k ] = data[ i++ ];
			}
		}
		GameScene.loadSpriteSheet( setIndex , kinds , values );
		setMap( GameScene.sprites[ setIndex ] );
		applyEvents( frameIndex , true , indexedList , childList );
		return i;
	}


	/**
	 * Two encodings share this method. With updateExisting each entry patches one cell: low 8 bits
	 * give the cell, bit 4096 reads a kind and value, bit 8192 reads a value only, and bits 8-11
	 * select a child operation. Without it a full cell table and one indexed-child list replace
	 * the current state. With filterByMap set, data for another sheet is still consumed so the
	 * returned index stays correct.
	 */
	public int readChildStates( SpriteSheet map , boolean filterByMap , short[] data , int index , boolean updateExisting )
	{
		int i = index + 1;
		final short childCount = data[ index ];
		if ( updateExisting )
		{
			for ( int j = 0; j < childCount; j++ )
			{
				index = i + 1;
				final short entry = data[ i ];
				final int cellIndex = entry & 255;
				// Equivalent to filterByMap with a different sheet; such entries are skipped word
				// for word.
				if ( filterByMap && ( !filterByMap || map != this.map ) )
				{
					// skip the entry's payload
					if ( ( entry & 12288 ) != 0 )
					{
						++index;
					}
					if ( ( entry & 3840 ) != 0 )
					{
						index += data[ index ];
						++index;
					}
					i = index;
				}
				else
				{
					if ( ( entry & 4096 ) != 0 )
					{
						final short packed = data[ index++ ];
						cellKinds[ cellIndex ] = ( byte ) ( packed >> 8 );
						cellValues[ cellIndex ] = ( byte ) ( packed & 255 );
						this.map.loadFrame( cellIndex , cellKinds[ cellIndex ] , cellValues[ cellIndex ] , true , false );
					}
					else if ( ( entry & 8192 ) != 0 )
					{
						cellValues[ cellIndex ] = ( byte ) ( data[ index++ ] & 255 );
						this.map.loadFrame( cellIndex , cellKinds[ cellIndex ] , cellValues[ cellIndex ] , true , false );
					}
					// Operation 1 creates each listed indexed child and 2 removes each one.
					// Operation 3 keeps only the listed ids inside the cell's block range,
					// removing unlisted ones it passes.
					final int childMode = entry >> 8 & 15;
					if ( childMode != 0 )
					{
						final int[] ids = new int[ data[ index++ ] ];
						for ( int k = 0; k < ids.length; k++ )
						{
							if ( childMode == 1 )
							{
								getIndexedChild( data[ index++ ] );
							}
							else if ( childMode == 2 )
							{
								removeIndexedChild( data[ index++ ] );
							}
							else
							{
								ids[ k ] = data[ index++ ];
							}
						}
						// Matching walks the range and the list together, so ids must be ascending
						// and the list non-empty. Ids past the last match are not visited.
						if ( childMode == 3 )
						{
							int matched = 0;
							for ( int id = this.map.blockOffsets[ cellIndex ]; id < this.map.blockOffsets[ cellIndex + 1 ]; id++ )
							{
								if ( id == ids[ matched ] )
								{
									getIndexedChild( id );
									if ( ++matched >= ids.length )
									{
										break;
									}
								}
								else
								{
									removeIndexedChild( id );
								}
							}
						}
					}
					i = index;
				}
			}
		}
		else
		{
			// The kind and value words and the list are read before the sheet filter is checked,
			// so skipped data still advances the index.
			final int[] kinds = new int[ childCount ];
			final int[] values = new int[ childCount ];
			for ( int l = 0; l < childCount; l++ )
			{
				final int packed = data[ i++ ] & 65535;
				kinds[ l ] = ( packed >> 8 ) & 255;
				values[ l ] = ( packed & 255 );
			}
			final short listCount = data[ i++ ];
			int[] indexedList;
			if ( listCount == -1 )
			{
				indexedList = GameScene.fullMask;
			}
			else if ( listCount == 0 )
			{
				indexedList = null;
			}
			else
			{
				indexedList = new int[ ( int ) listCount ];
				for ( int k = 0; k < listCount; k++ )
				{
					indexedList[ k ] = data[ i++ ];
				}
			}
			if ( !filterByMap || ( filterByMap && map == this.map ) )
			{
				cellKinds = new byte[ kinds.length ];
				for ( int k = 0; k < kinds.length; k++ )
				{
					cellKinds[ k ] = ( byte ) kinds[ k ];
				}
				cellValues = new byte[ values.length ];
				for ( int k = 0; k < values.length; k++ )
				{
					cellValues[ k ] = ( byte ) values[ k ];
				}
				this.map.applyFrames( kinds , values , true );
				if ( indexedList == GameScene.fullMask )
				{
					createAllIndexedChildren();
				}
				else if ( indexedList == null )
				{
					removeAllIndexedChildren();
				}
				else
				{
					// Walks ids 0 up to the block end of the last cell, creating listed ones and
					// removing the rest. This needs the list in ascending order.
					int matched = 0;
					int id = 0;
					while ( id < this.map.blockOffsets[ kinds.length ] )
					{
						if ( id == indexedList[ matched ] )
						{
							getIndexedChild( id );
							if ( ++matched >= indexedList.length )
							{
								break;
							}
						}
						else
						{
							removeIndexedChild( id );
						}
						++id;
					}
				}
			}
		}
		return i;
	}


	/**
	 * Negative speeds clamp to 0. The speed reaches children only while this sprite is animated,
	 * and detached record children (flag 64) keep their own.
	 */
	public void setTimeScale( int speed )
	{
		if ( speed < 0 )
		{
			speed = 0;
		}
		this.speed = speed;
		if ( ( flags & 32 ) != 0 )
		{
			if ( children != null )
			{
				for ( int i = 0; i < children.length; i++ )
				{
					if ( children[ i ] != null && ( children[ i ].flags & 64 ) == 0 )
					{
						children[ i ].setTimeScale( speed );
					}
				}
			}
			if ( indexedChildren != null )
			{
				for ( int j = 0; j < indexedChildren.length; j++ )
				{
					if ( indexedChildren[ j ] != null )
					{
						indexedChildren[ j ].setTimeScale( speed );
					}
				}
			}
		}
	}


	/**
	 * Combines the current transform bits with the new ones through GameScene.scrambleIndex
	 * instead of replacing them.
	 */
	public void setTransform( int transform )
	{
		applyTransformBits( GameScene.scrambleIndex( flags & 7, transform & 7 ) );
	}


	/**
	 * Replaces only bits 0-2 and leaves every other flag.
	 */
	public void applyTransformBits( int bits )
	{
		flags = ( ( flags & -8 ) | ( bits & 7 ) );
	}


	public void setVisible( boolean visible )
	{
		if ( visible )
		{
			flags |= 8;
		}
		else
		{
			flags &= -9;
		}
	}


	public boolean isVisible()
	{
		return ( flags & 8 ) != 0;
	}


	/**
	 * Clearing flag 8 stops each child's sequence from looping, so it runs to its last step and
	 * stops.
	 */
	public void hideChildren()
	{
		if ( children != null )
		{
			for ( int i = 0; i < children.length; i++ )
			{
				if ( children[ i ] != null )
				{
					children[ i ].setVisible( false );
				}
			}
		}
	}


	/**
	 * Detached record children are not changed. When enabling, the speed is reapplied so it
	 * reaches the newly animated children.
	 */
	public void setAnimated( boolean animated )
	{
		if ( animated )
		{
			flags |= 32;
		}
		else
		{
			flags &= -33;
		}
		if ( children != null )
		{
			for ( int i = 0; i < children.length; i++ )
			{
				if ( children[ i ] != null && ( children[ i ].flags & 64 ) == 0 )
				{
					children[ i ].setAnimated( animated );
				}
			}
		}
		if ( indexedChildren != null )
		{
			for ( int j = 0; j < indexedChildren.length; j++ )
			{
				if ( indexedChildren[ j ] != null )
				{
					indexedChildren[ j ].setAnimated( animated );
				}
			}
		}
		if ( animated )
		{
			setTimeScale( speed );
		}
	}


	public boolean isRemoved()
	{
		return ( flags & 128 ) != 0;
	}


	public boolean isStopped()
	{
		return ( flags & 16 ) != 0;
	}


	/**
	 * Indices outside the sheet's block table give null. The first call allocates a slot per block
	 * and a one-entry id list, later new indices grow the list by one, and an index already listed
	 * returns its existing child. Each new child uses the sheet named at blockPairs[index*2+1] and
	 * frame -1, so it has no frame until one is set.
	 */
	public Sprite getIndexedChild( int index )
	{
		if ( map == null )
		{
			return null;
		}
		if ( map.blockOffsets == null || index < 0 || index >= map.blockOffsets.length - 1 )
		{
			return null;
		}
		if ( indexedChildIds == null )
		{
			indexedChildren = new Sprite[ map.blockOffsets.length - 1 ];
			indexedChildIds = new byte[ 1 ];
		}
		else
		{
			for ( int i = 0; i < indexedChildIds.length; i++ )
			{
				if ( ( indexedChildIds[ i ] & 255 ) == index )
				{
					return indexedChildren[ index ];
				}
			}
			final byte[] grown = new byte[ indexedChildIds.length + 1 ];
			System.arraycopy( indexedChildIds , 0 , grown , 0 , indexedChildIds.length );
			indexedChildIds = grown;
		}
		indexedChildIds[ indexedChildIds.length - 1 ] = ( byte ) index;
		indexedChildren[ index ] = createInstance(map.blockPairs[index << 1 | 1] & 255, posX, posY, -1, true);
		return indexedChildren[ index ];
	}


	/**
	 * Existing child objects are kept and only empty slots are filled. The id list is rebuilt as
	 * 0..n-1.
	 */
	public Sprite[] createAllIndexedChildren()
	{
		if ( map == null || map.blockOffsets == null )
		{
			return null;
		}
		if ( indexedChildIds != null )
		{
			indexedChildIds = null;
		}
		if ( indexedChildren == null )
		{
			indexedChildren = new Sprite[ map.blockOffsets.length - 1 ];
		}
		indexedChildIds = new byte[ map.blockOffsets.length - 1 ];
		for ( int i = 0; i < indexedChildren.length; i++ )
		{
			indexedChildIds[ i ] = ( byte ) i;
			if ( indexedChildren[ i ] == null )
			{
				indexedChildren[ i ] = createInstance(map.blockPairs[i << 1 | 1] & 255, posX, posY, -1, true);
			}
		}
		return indexedChildren;
	}


	/**
	 * Only listed indices are released. Removing the last one drops both arrays, so
	 * getIndexedChild reallocates them. Otherwise the slot is nulled and the id is cut out of the
	 * list by copying around position i.
	 */
	public void removeIndexedChild( int index )
	{
		if ( map == null )
		{
			return;
		}
		if ( map.blockOffsets == null || indexedChildIds == null || indexedChildren == null || index < 0 || index >= indexedChildren.length )
		{
			return;
		}
		for ( int i = 0; i < indexedChildIds.length; i++ )
		{
			if ( ( indexedChildIds[ i ] & 255 ) == index )
			{
				indexedChildren[ index ].release();
				if ( indexedChildIds.length == 1 )
				{
					indexedChildIds = null;
					indexedChildren = null;
					break;
				}
				indexedChildren[ index ] = null;
				final byte[] shrunk = new byte[ indexedChildIds.length - 1 ];
				if ( i > 0 )
				{
					System.arraycopy( indexedChildIds , 0 , shrunk , 0 , i );
				}
				if ( i < indexedChildIds.length - 1 )
				{
					System.arraycopy( indexedChildIds , i + 1 , shrunk , i , indexedChildIds.length - 1 - i );
				}
				indexedChildIds = shrunk;
				break;
			}
		}
	}


	public void removeAllIndexedChildren()
	{
		if ( map == null || map.blockOffsets == null || indexedChildren == null )
		{
			return;
		}
		if ( indexedChildIds != null )
		{
			indexedChildIds = null;
		}
		for ( int i = 0; i < indexedChildren.length; i++ )
		{
			if ( indexedChildren[ i ] != null )
			{
				indexedChildren[ i ].release();
				indexedChildren[ i ] = null;
			}
		}
		indexedChildren = null;
	}


	/**
	 * Sets speed directly, without the clamp or propagation of setTimeScale.
	 */
	public void setChildSpeed( int speed )
	{
		if ( children != null )
		{
			for ( int i = 0; i < children.length; i++ )
			{
				if ( children[ i ] != null )
				{
					children[ i ].speed = speed;
				}
			}
		}
	}


	/**
	 * A record is 9 bytes: sheet, frame, flag byte, packed 12-bit dx and dy at bytes 3-5, start
	 * tick at bytes 6-7, and slot at byte 8. Flag byte bits 0-2 give the base transform, 8 draws
	 * behind, 16 attaches the child to the parent and 32 makes it loop. All earlier child flags
	 * are overwritten. An attached child follows the parent's transform and animation, while a
	 * detached child fixes a combined transform and is marked 64.
	 */
	public boolean createChild( int index )
	{
		if ( childRecordBase == -1 || index < 0 || children == null )
		{
			return false;
		}
		final int record = childRecordBase + index * 9;
		final int slot = map.extraData[ record + 8 ] & 255;
		if ( slot >= children.length )
		{
			return false;
		}
		final boolean attached = ( map.extraData[ record + 2 ] & 16 ) != 0;
		final int setIndex = map.extraData[ record ] & 255;
		GameScene.loadSprite( setIndex );
		final int frameIndex = map.extraData[ record + 1 ] & 255;
		if ( children[ slot ] == null )
		{
			children[ slot ] = new Sprite();
		}
		final int dx = ResourceReader.unpack12Signed( map.extraData, record + 3 );
		final int dy = ResourceReader.unpack12LowSigned( map.extraData, record + 3 );
		children[ slot ].flags = ( ( map.extraData[ record + 2 ] & 7 ) << 24 );
		final int transform = flags & 7;
		if ( attached )
		{
			children[ slot ].setChildOffset( dx, dy );
			children[ slot ].applyTransformBits( transform );
			if ( ( flags & 32 ) != 0 )
			{
				children[ slot ].setAnimated( true );
			}
		}
		else
		{
			children[ slot ].applyTransformBits( GameScene.scrambleIndex( map.extraData[ record + 2 ] & 7, transform ) );
			children[ slot ].flags |= 64;
		}
		int offX;
		int offY;
		// Bit 2 mirrors x, bit 1 mirrors y and bit 4 swaps the axes afterwards. With transform 6,
		// dx 5 and dy 3 the offset becomes (3, -5).
		if ( transform != 0 )
		{
			offX = dx;
			offY = dy;
			if ( ( transform & 0x2 ) != 0x0 )
			{
				offX = -offX;
			}
			if ( ( transform & 0x1 ) != 0x0 )
			{
				offY = -offY;
			}
			if ( ( transform & 0x4 ) != 0x0 )
			{
				final int swap = offY;
				offY = offX;
				offX = swap;
			}
		}
		else
		{
			offX = dx;
			offY = dy;
		}
		children[ slot ].setPosition( posX + ( offX << GameScene.zoomShift ) , posY + ( offY << GameScene.zoomShift ) , false );
		children[ slot ].layer = ( short ) index;
		if ( ( map.extraData[ record + 2 ] & 8 ) != 0x0 )
		{
			children[ slot ].flags |= 256;
		}
		children[ slot ].setChildFrame( setIndex , frameIndex , ( map.extraData[ record + 2 ] & 32 ) != 0x0 );
		return true;
	}


	/**
	 * The record count is the bytes from childRecordBase to the next frame's offset divided by 9;
	 * for example 25 bytes give 2 records.
	 */
	public boolean createChildren()
	{
		if ( childRecordBase == -1 )
		{
			return false;
		}
		final int count = ( ( map.extraOffsets[ currentIndex + 1 ] & 65535 ) - childRecordBase ) / 9;
		for ( int i = 0; i < count; i++ )
		{
			createChild( i );
		}
		return true;
	}


	public void removeChildren()
	{
		if ( children != null )
		{
			for ( int i = 0; i < children.length; i++ )
			{
				if ( children[ i ] != null )
				{
					children[ i ].release();
					children[ i ] = null;
				}
			}
		}
	}


	/**
	 * The child starts marked removed and not hidden or stopped, so it stays undrawn until
	 * updateChildren reaches its start tick.
	 */
	public void setChildFrame( int setIndex , int frameIndex , boolean keepAnimated )
	{
		flags |= 128;
		flags &= -1041;
		setMap( GameScene.sprites[ setIndex ] );
		gotoFrameWithEvents( frameIndex , keepAnimated , true , null , null );
	}


	/**
	 * Only removed or stopped children are candidates. A child restarts when this sequence reaches
	 * its record's start tick for the first time at that tick, or on a forced update while its
	 * flag 8 is set. A restart clears 16, 128 and 1024 and rewinds the child. Its speed becomes
	 * the parent's when the parent is animated and 256 otherwise.
	 */
	public void updateChildren( boolean force )
	{
		if ( children == null || childRecordBase == -1 )
		{
			return;
		}
		int newLastIndex = lastIndex;
		for ( int i = 0; i < children.length; i++ )
		{
			if ( children[ i ] != null && ( children[ i ].isRemoved() || children[ i ].isStopped() ) )
			{
				final short layer = children[ i ].layer;
				// restart the child when the sequence reaches its start tick
				final int startTick = ResourceReader.readU16At( map.extraData, childRecordBase + layer * 9 + 6 );
				if ( ( sequenceIndex == startTick && lastIndex != sequenceIndex ) || ( force && children[ i ].isVisible() ) )
				{
					newLastIndex = sequenceIndex;
					children[ i ].flags &= -1169;
					if ( ( flags & 32 ) != 0x0 )
					{
						children[ i ].setTimeScale( speed );
					}
					else
					{
						children[ i ].setTimeScale( 256 );
					}
					children[ i ].sequenceStep = 0;
					children[ i ].sequenceTime = 0;
				}
			}
		}
		if ( newLastIndex != lastIndex )
		{
			lastIndex = newLastIndex;
		}
	}


	/**
	 * Returns whether this sprite was stopped before children advanced, or true when updateTimers
	 * ends the update early. Indexed children always advance, while record children advance only
	 * when neither stopped nor removed.
	 */
	public boolean advance()
	{
		if ( ( flags & 4096 ) != 0 )
		{
			flags &= -4097;
			return false;
		}
		syncPosition();
		if ( updateTimers() )
		{
			return true;
		}
		boolean stopped = isStopped();
		if ( !stopped )
		{
			advanceFrame( true );
		}
		else
		{
			hideChildren();
		}
		if ( indexedChildIds != null )
		{
			for ( int i = 0; i < indexedChildIds.length; i++ )
			{
				indexedChildren[ indexedChildIds[ i ] & 255 ].advance();
			}
		}
		if ( children != null )
		{
			for ( int j = 0; j < children.length; j++ )
			{
				if ( children[j] != null && !children[j].isStopped() && !children[j].isRemoved() )
				{
					children[j].advance();
				}
			}
		}
		return stopped;
	}


	/**
	 * The speed is added to the time, and each whole tick crossed raises sequenceIndex and lets
	 * children start. When the step's duration is reached the time carries into the next step. A
	 * looping sequence wraps to step 0 and replays the leftover ticks, while a non-looping one
	 * holds its last step.
	 */
	public void advanceFrame( boolean applySpeed )
	{
		if ( map == null || currentIndex < 0 )
		{
			return;
		}
		int offset = sequenceOffset;
		int stepCount = map.extraData[ offset ] & 255;
		// step durations are stored in whole ticks, time is kept in 1/256 ticks
		final int stepDuration = ( map.extraData[ offset + 2 + sequenceStep * 6 ] & 255 ) << 8;
		int tick = sequenceTime >> 8;
		if ( applySpeed )
		{
			sequenceTime += speed;
		}
		for ( int endTick = sequenceTime >> 8; tick < endTick; ++tick )
		{
			++sequenceIndex;
			updateChildren( false );
		}
		if ( sequenceTime >= stepDuration )
		{
			++sequenceStep;
			sequenceTime -= stepDuration;
			if ( sequenceStep >= stepCount )
			{
				if ( isVisible() )
				{
					sequenceStep = 0;
					int remaining = ( sequenceTime >> 8 );
					sequenceIndex = 0;
					lastIndex = -1;
					updateChildren( false );
					while ( remaining > 0 )
					{
						++sequenceIndex;
						updateChildren( false );
						--remaining;
					}
				}
				else
				{
					--sequenceStep;
					sequenceTime = stepDuration;
				}
			}
			else if ( sequenceTime >= 256 )
			{
				advanceFrame( false );
				return;
			}
		}
		int frameRecord = sequenceOffset + 2 + sequenceStep * 6;
		// A non-looping sequence is stopped one advance early, as soon as its last step will end.
		// A detached child with an objectId other than -1 only gets flag 16 and keeps its speed.
		if ( !isVisible() && sequenceStep >= stepCount - 1 && ( ( map.extraData[ frameRecord ] & 255 ) << 8 ) <= sequenceTime + speed )
		{
			if ( ( flags & 64 ) != 0x0 && objectId != -1 )
			{
				flags |= 16;
			}
			else
			{
				stop();
			}
		}
		tileId = ( short ) ResourceReader.unpack12( map.extraData, frameRecord + 1 );
		offsetX = ( short ) ResourceReader.unpack12Signed( map.extraData, frameRecord + 3 );
		offsetY = ( short ) ResourceReader.unpack12LowSigned( map.extraData, frameRecord + 3 );
		// Bits 28-30 take the step's transform and the lower 28 bits are kept.
		flags = ( ( map.extraData[ frameRecord + 2 ] & 7 ) << 28 ) | ( flags & 268435455 );
	}


	public void paint( Graphics g )
	{
		paintAt( g , posX >> GameScene.zoomShift , posY >> GameScene.zoomShift , flags & 7 , false );
	}


	/**
	 * Attached sprites are drawn at the parent's point plus childOffset, both mirrored by
	 * parentTransform, and with worldSpace they store that point as their own position. Detached
	 * sprites draw at their own position with their own transform. After a child is drawn, a
	 * stopped child is released when marked 2048 and otherwise marked removed, so updateChildren
	 * can restart it.
	 */
	public void paintAt( Graphics g , int screenX , int screenY , int parentTransform , boolean worldSpace )
	{
		if ( map == null )
		{
			return;
		}
		int ox = childOffsetX;
		int oy = childOffsetY;
		if ( parentTransform != 0 )
		{
			if ( ( parentTransform & 0x2 ) != 0x0 )
			{
				ox = -ox;
			}
			if ( ( parentTransform & 0x1 ) != 0x0 )
			{
				oy = -oy;
			}
			if ( ( parentTransform & 0x4 ) != 0x0 )
			{
				final int swap = oy;
				oy = ox;
				ox = swap;
			}
		}
		int transform;
		if ( ( flags & 64 ) != 0x0 )
		{
			transform = ( flags & 7 );
		}
		else
		{
			transform = GameScene.scrambleIndex( flags >> 24 & 7, parentTransform );
		}
		int dx = offsetX;
		int dy = offsetY;
		if ( transform != 0 )
		{
			if ( ( transform & 0x2 ) != 0x0 )
			{
				dx = -dx;
			}
			if ( ( transform & 0x1 ) != 0x0 )
			{
				dy = -dy;
			}
			if ( ( transform & 0x4 ) != 0x0 )
			{
				final int swap = dy;
				dy = dx;
				dx = swap;
			}
		}
		// children flagged 256 are drawn behind this sprite, the rest in front
		if ( children != null )
		{
			for ( int i = 0; i < children.length; ++i )
			{
				final Sprite child = children[ i ];
				if ( children[ i ] != null && ( children[ i ].flags & 256 ) != 0x0 && ( children[ i ].flags & 1024 ) == 0x0 && !children[ i ].isRemoved() )
				{
					children[ i ].paintAt( g , screenX + ox , screenY + oy , transform , true );
					if ( children[ i ].isStopped() )
					{
						if ( ( children[ i ].flags & 2048 ) != 0x0 )
						{
							children[ i ].release();
							children[ i ] = null;
						}
						else
						{
							children[ i ].flags |= 128;
						}
					}
				}
			}
		}
		if ( ( flags & 64 ) != 0x0 )
		{
			map.paint( g , this , tileId , ( posX >> GameScene.zoomShift ) + dx , ( posY >> GameScene.zoomShift ) + dy , GameScene.scrambleIndex( flags >> 28 & 7, transform ) );
		}
		else
		{
			map.paint( g , this , tileId , screenX + ox + dx , screenY + oy + dy , GameScene.scrambleIndex( flags >> 28 & 7, transform ) );
			if ( worldSpace )
			{
				setPosition( screenX + ox , screenY + oy , true );
			}
		}
		if ( children != null )
		{
			for ( int j = 0; j < children.length; ++j )
			{
				if ( children[ j ] != null && ( children[ j ].flags & 256 ) == 0x0 && ( children[ j ].flags & 1024 ) == 0x0 && !children[ j ].isRemoved() )
				{
					children[ j ].paintAt( g , screenX + ox , screenY + oy , transform , true );
					if ( children[ j ].isStopped() )
					{
						if ( ( children[ j ].flags & 2048 ) != 0x0 )
						{
							children[ j ].release();
							children[ j ] = null;
						}
						else
						{
							children[ j ].flags |= 128;
						}
					}
				}
			}
		}
	}


	/**
	 * Mirrors dx and dy the same way as createChild and swaps them for bit 4. With transform 6 the
	 * child lands at (x + dy, y - dx). A child must already exist at index. The result is taken as
	 * pixels and converted to fixed point before painting.
	 */
	public void positionIndexedChild( Graphics g , int index , int x , int y , int dx , int dy , int transform )
	{
		int childY;
		int childX;
		if ( ( transform & 4 ) != 0x0 )
		{
			if ( ( transform & 2 ) != 0x0 )
			{
				childY = y - dx;
			}
			else
			{
				childY = y + dx;
			}
			if ( ( transform & 1 ) != 0x0 )
			{
				childX = x - dy;
			}
			else
			{
				childX = x + dy;
			}
		}
		else
		{
			if ( ( transform & 2 ) != 0x0 )
			{
				childX = x - dx;
			}
			else
			{
				childX = x + dx;
			}
			if ( ( transform & 1 ) != 0x0 )
			{
				childY = y - dy;
			}
			else
			{
				childY = y + dy;
			}
		}
		indexedChildren[ index ].setPosition( childX, childY, true );
		indexedChildren[ index ].paint( g );
	}


	/**
	 * Goes to the frame, keeping the step and time where possible, creating every record and
	 * indexed child, and setting flag 8.
	 */
	public void gotoFrameSilently( int frameIndex )
	{
		gotoFrameWithEvents( frameIndex , true , false , GameScene.fullMask , GameScene.fullMask );
	}


	/**
	 * x and y are taken as fixed point already. A negative frameIndex leaves the instance without
	 * a frame. Cell arrays are sized to the sheet's frame count. The new sprite gets this sprite's
	 * speed and animation only while this sprite is animated.
	 */
	public Sprite createInstance( int setIndex , int x , int y , int frameIndex , boolean keepAnimated )
	{
		int unusedFrame = -1;
		final Sprite sprite = new Sprite();
		GameScene.loadSprite( setIndex );
		sprite.cellKinds = new byte[ GameScene.sprites[ setIndex ].frames.length ];
		sprite.cellValues = new byte[ sprite.cellKinds.length ];
		sprite.setPosition( x , y , false );
		sprite.setMap( GameScene.sprites[ setIndex ] );
		sprite.gotoFrameWithEvents( frameIndex , keepAnimated , true , GameScene.fullMask , GameScene.fullMask );
		if ( ( flags & 32 ) != 0x0 )
		{
			sprite.setTimeScale( speed );
			sprite.setAnimated( true );
		}
		return sprite;
	}


	/**
	 * computePosition writes its result to outputX and outputY, which are copied back as the new
	 * position.
	 */
	public void syncPosition()
	{
		computePosition( posX, posY, false );
		posX = outputX;
		posY = outputY;
	}
}
