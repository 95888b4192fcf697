/*
 * Reads a packed little-endian sprite resource into parallel arrays of frames, composites built
 * from placed tiles, and animations built from cells, then draws them with flips and rotations
 * onto a MIDP Graphics. load fills the sections in order: frames, composites, animations, then
 * palettes and pixels. decodeFrame expands one frame's indexed pixels through the current palette
 * into ARGB. Draw calls go from drawCellFlipped through drawGlyphRun and drawGlyph down to
 * drawFrame, composing each level's transform with the mapping tables. Text is drawn as tiles of
 * composite 0 and measured into static fields. Static state is shared by all instances: scratch
 * buffers, the draw mode, the dirty box and the slot rings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteAtlas // 精灵渲染核心
{
	// 帧数与每帧偏移/尺寸
	short frameCount;
	/**
	 * Per-frame region offsets. load fills the 8-bit pair when flag 8 is set and the 16-bit pair
	 * when flag 0x10 is set, and regionX and regionY read whichever pair was loaded.
	 */
	byte frameOffX8[];
	byte frameOffY8[];
	/**
	 * Frame sizes are stored as bytes unless flag 0x20 selects the 16-bit arrays. frameWidth and
	 * frameHeight mask them to unsigned values.
	 */
	byte frameWidths8[];
	byte frameHeights8[];
	short frameOffX16[];
	short frameOffY16[];
	short frameWidths16[];
	short frameHeights16[];
	
	// 组合帧：子图块起始索引
	short glyphCount;
	/**
	 * Prefix sums of tile counts with glyphCount+1 entries, so composite s owns tiles
	 * glyphStarts[s] up to glyphStarts[s+1]-1.
	 */
	short glyphStarts[];
	
	// 组合帧的框
	short glyphPixStarts[];
	/**
	 * Four values per stored box (x, y, width, height), located through glyphPixStarts. Only
	 * transformBox reads them.
	 */
	byte glyphBox8[];
	short glyphBox16[];
	
	// POS索引/偏移
	byte tileIdx8[];
	/**
	 * Frame index of each tile. The 16-bit form is used when frameCount is at least 256.
	 */
	short tileIdx16[];
	byte tileDx8[];
	byte tileDy8[];
	/**
	 * Per-tile palette index, loaded only when flag 0x100 is set. drawGlyph switches
	 * currentPalette to it.
	 */
	byte tileFlags8[];
	/**
	 * Per-tile attribute byte. The low three bits are a transform, bit 4 of those swaps width and
	 * height, and bit 0x20 makes the tile's index name another composite instead of a frame.
	 */
	byte tileAttrs[];
	short tileDx16[];
	short tileDy16[];
	
	// 动画：单元起始索引、帧索引、偏移与翻转
	short animationCount;
	/**
	 * Prefix sums of cell counts with animationCount+1 entries, built the same way as glyphStarts.
	 */
	short cellStarts[];
	byte cellIdx8[];
	short cellIdx16[];
	byte cellOffA8[];
	byte cellDx8[];
	byte cellDy8[];
	/**
	 * The low four bits hold the cell's own transform. drawCellFlipped combines it with the
	 * caller's transform.
	 */
	byte cellFlags[];
	short cellDx16[];
	short cellDy16[];
	
	// 图块重映射
	short tileRemap[][];
	/**
	 * Row of tileRemap applied to frame indices by drawFrame and drawGlyph; a negative value
	 * disables remapping. load sets it to -1 when frames exist.
	 */
	int remapIndex;
	
	// 像素数据与每帧偏移
	byte pixelData[];
	/**
	 * Start of each frame's encoded bytes in pixelData. It stays null in whole-image mode, where
	 * pixelData holds a single image.
	 */
	int frameDataOffsets[];
	/**
	 * Header word read by load. Its bits choose field widths and the pixel path: 0x1000 for
	 * per-frame images, 0x2000 for one whole image per palette.
	 */
	int flags;
	
	// 当前调色板索引
	int currentPalette;
	
	// 调色板
	int paletteSize;
	int paletteCount;
	int palettes[][];
	/**
	 * Set when any palette entry is not fully opaque. It is passed as the alpha argument when RGB
	 * data or images are created in drawFrame.
	 */
	boolean hasAlpha;
	
	// 解码参数与整图尺寸
	int pixelCodec;
	/**
	 * Used by codec 11: codeMask selects the palette bits of a byte, and the bits above codeShift
	 * give the run length.
	 */
	int codeMask;
	int codeShift;
	short imageWidth;
	short imageHeight;
	
	// 缓存
	int rgbCache[][][];
	Image imageCache[][];
	Image frameImages[];
	/**
	 * In mode 3, drawFrame ORs bit (1 << transform) into the entry of each drawn frame, recording
	 * which transforms a frame uses.
	 */
	byte visited[];
	/**
	 * Ring slot used by cacheImage; -1 means no bounded caching. isCached tests it.
	 */
	int activeSlot;
	
	/**
	 * Extra vertical pixels between text lines, added to the fixed 8-pixel glyph height.
	 */
	int textSpacing = 4;
	/**
	 * Result of the last measuring pass of layoutText. Because it is static, a measuring pass by
	 * any atlas overwrites it.
	 */
	static int lastTextWidth;
	static int lastTextHeight;
	
	static boolean debugDump; // 读取时打印调色板
	
	/**
	 * Per slot, a ring of packed entries (palette << 10 plus frame), with -1 marking an empty
	 * entry. slotFrameIdx is the next position to overwrite and slotCapacity is the ring length.
	 */
	static short slotFrames[][];
	static int slotFrameIdx[];
	static int slotCapacity[];
	static SpriteAtlas slotOwners[][]; // per-slot per-entry owner atlas reference
	
	/**
	 * When non-negative, these limit layoutText to t[lineStart..lineEnd). drawWrapped sets them
	 * for each line and resets them to -1.
	 */
	static int lineStart;
	static int lineEnd;
	
	/**
	 * Must stay in ascending order for binarySearchChar. For fontLarge, a character's tile index
	 * is its position in this table.
	 */
	static final char charTable[] = { ' ', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	
	/**
	 * Binary search on a sorted array. It returns the index of key, or -(insertion point + 1) when
	 * key is absent. Example: searching 'A' in charTable moves lo past all 11 entries and returns
	 * -12.
	 */
	static int binarySearchChar(char arr[],char key)
	{
		int lo=0,hi=arr.length-1;
		while(lo<=hi){int mid=(lo+hi)>>1;char mc=arr[mid]; if(mc<key)lo=mid+1; else if(mc>key)hi=mid-1; else return mid;}
		return -(lo+1);
	}
	
	/**
	 * Two shared scratch pixel buffers. decodeFrame writes into bufferA whenever the frame fits,
	 * so its result is overwritten by the next decode.
	 */
	static int bufferA[], bufferB[];
	
	/**
	 * Bounding box collected by drawFrame in mode 1. drawFrame only ever grows it, so it must be
	 * set to a starting value before a measuring pass.
	 */
	static int dirtyX0, dirtyY0, dirtyX1, dirtyY1;
	
	// 0: 绘制, 1: 统计区域, 3: 标记使用的变换
	static int mode = 0;
	
	// 内部变换 -> Sprite变换
	static final int rot90Map[]  = { 0, 2, 1, 3, 5, 7, 4, 6 };
	
	/**
	 * Maps each internal transform code 0..7 to the code after an extra horizontal flip. rot90Map
	 * above converts an internal code to the transform argument given to drawRegion.
	 */
	static final int flipHMap[]  = { 1, 0, 3, 2, 6, 7, 4, 5 };
	
	/**
	 * Maps each internal transform code to the code after an extra vertical flip.
	 */
	static final int flipVMap[]  = { 2, 3, 0, 1, 5, 4, 7, 6 };
	
	/**
	 * Maps each internal transform code to the code after the transpose requested by bit 4 of a
	 * caller's transform.
	 */
	static final int rot270Map[] = { 4, 5, 6, 7, 3, 2, 1, 0 };
	
	SpriteAtlas()
	{
		clearAll();
	}
	
	/**
	 * Returns all static state to its initial values. The slot tables are dropped, so initSlots
	 * must run again before setActiveSlot, allocSlot or freeSlot, which read slotCapacity.length.
	 */
	static void resetStatics() // 重置静态状态
	{
		debugDump = false;
		slotFrames = null;
		slotFrameIdx = null;
		slotCapacity = null;
		slotOwners = null;
		lineStart = -1;
		lineEnd = -1;
		bufferA = null;
		bufferB = null;
		mode = 0;
		dirtyX0 = 0;
		dirtyY0 = 0;
		dirtyX1 = 0;
		dirtyY1 = 0;
		for(int i=0;i<scratch.length;i++) scratch[i]=0;
	}
	
	/**
	 * Drops all loaded data and caches. activeSlot returns to -1, so the instance leaves slot
	 * caching.
	 */
	void clearAll()
	{
		frameCount = 0;
		frameOffX8 = null;
		frameOffY8 = null;
		frameWidths8 = null;
		frameHeights8 = null;
		frameOffX16 = null;
		frameOffY16 = null;
		frameWidths16 = null;
		frameHeights16 = null;
		glyphCount = 0;
		glyphStarts = null;
		glyphPixStarts = null;
		glyphBox8 = null;
		glyphBox16 = null;
		tileIdx8 = null;
		tileIdx16 = null;
		tileDx8 = null;
		tileDy8 = null;
		tileFlags8 = null;
		tileAttrs = null;
		tileDx16 = null;
		tileDy16 = null;
		animationCount = 0;
		cellStarts = null;
		cellIdx8 = null;
		cellIdx16 = null;
		cellOffA8 = null;
		cellDx8 = null;
		cellDy8 = null;
		cellFlags = null;
		cellDx16 = null;
		cellDy16 = null;
		tileRemap = null;
		remapIndex = 0;
		clearPixels();
		flags = 0;
		currentPalette = 0;
		paletteSize = 0;
		paletteCount = 0;
		palettes = null;
		hasAlpha = false;
		pixelCodec = 0;
		codeMask = 0;
		codeShift = 0;
		imageWidth = 0;
		imageHeight = 0;
		rgbCache = null;
		imageCache = null;
		frameImages = null;
		visited = null;
		activeSlot = -1;
	}
	
	/**
	 * Also drops the palettes, since they belong to the pixel data.
	 */
	void clearPixels() { pixelData = null; frameDataOffsets = null; palettes = null; } // 像素清除
	
	/**
	 * Fills Image entries (not RGB arrays) for frames st..end of palette set f1. It shares them
	 * from set f2 when f2 >= 0, otherwise it decodes them.
	 */
	void copyFrames(int f1, int st, int e, int f2) { fillFrames(f1, st, e, f2, false); } // 复制
	
	/**
	 * Fills the caches of palette dst for frames st..end inclusive, where end -1 means the last
	 * frame. With src >= 0, entries are shared by reference from palette src, which must already
	 * be filled. Otherwise each frame is decoded with dst's palette. In whole-image mode (flag
	 * 0x2000), only the single bitmap for dst is built.
	 */
	void fillFrames(int dst, int st, int end, int src, boolean rgb) // 预生成帧图像/像素缓存
	{
		// Nothing can be built until load has read both pixels and palettes.
		if(pixelData==null||palettes==null||frameCount==0) return; // 无像素/调色板
		if(end==-1) end=frameCount-1;
		if((flags&0x1000)!=0)
		{
			// 分配
			if(!rgb)
			{
				// The arrays are created lazily and kept, so entries already built for other
				// palettes survive later calls.
				if(imageCache==null) imageCache=new Image[paletteCount][];
				if(imageCache[dst]==null) imageCache[dst]=new Image[frameCount];
			}
			else
			{
				if(rgbCache==null) rgbCache=new int[paletteCount][][];
				if(rgbCache[dst]==null) rgbCache[dst]=new int[frameCount][];
			}
			if(src>=0)
			{
				for(int f=st;f<=end;f++)
				{
					// The same Image or int[] object then appears under two palettes.
					if(!rgb) imageCache[dst][f]=imageCache[src][f];
					else rgbCache[dst][f]=rgbCache[src][f];
				}
			}
			else
			{
				// decodeFrame reads palettes[currentPalette], so currentPalette is swapped to dst
				// while decoding.
				int of=currentPalette;
				currentPalette=dst;
				for(int f=st;f<=end;f++)
				{
					int w=frameWidth(f),h=frameHeight(f);
					// Frames with zero width or height have no pixels, and their entry stays null.
					if(w<=0||h<=0) continue; // 无效尺寸
					int p[]=decodeFrame(f);
					if(p==null) continue; // 解码失败
					if(!rgb)
					{
						// 透明检测
						boolean alpha=false;
						// The image gets an alpha channel only if some pixel is not fully opaque.
						// A frame whose pixels all have alpha 0xFF is created opaque.
						for(int i=0,t=w*h;i<t;i++) if((p[i]&0xFF000000)!=0xFF000000){alpha=true;break;}
						imageCache[dst][f]=Image.createRGBImage(p,w,h,alpha);
						continue;
					}
					// decodeFrame returns the shared bufferA for frames that fit in it, so that
					// result must be copied. A larger frame arrives in its own new array and is
					// kept as it is.
					rgbCache[dst][f]=new int[w*h];
					if(bufferA==p) System.arraycopy(p,0,rgbCache[dst][f],0,w*h);
					else rgbCache[dst][f]=p;
				}
				currentPalette=of; // 恢复状态
			}
		}
		if((flags&0x2000)!=0)
		{
			if(frameImages==null) frameImages=new Image[paletteCount];
			if(frameImages[dst]==null)
			{
				int of2=currentPalette;
				currentPalette=dst;
				int w=imageWidth,h=imageHeight;
				if(w<=0||h<=0) return;
				// In whole-image mode decodeFrame ignores the frame index and decodes imageWidth x
				// imageHeight pixels from the start of pixelData.
				int p[]=decodeFrame(0);
				if(frameImages[dst]==null) frameImages[dst]=Image.createRGBImage(p,w,h,true);
				currentPalette=of2; // 恢复状态
			}
		}
	}
	
	/**
	 * Records image o for frame f under the current palette in this atlas's slot ring. The entry
	 * at slotFrameIdx is evicted first, clearing the owning atlas's cached image. The index then
	 * advances modulo the capacity, so a ring of 3 reuses positions 0, 1, 2, 0 in turn. Only the
	 * low 10 bits of f are recorded.
	 */
	void cacheImage(int f, Object o) // 缓存图像
	{
		// Does nothing without a slot or when the frame is already cached, so a cached frame takes
		// only one ring entry.
		if(activeSlot<0||imageCache[currentPalette][f]!=null) return; // 无效
		// 淘汰
		int i=slotFrameIdx[activeSlot];
		short s=slotFrames[activeSlot][i];
		// Unpacks the entry. Example: 2053 is palette 2, frame 5.
		int fr=s>>10,fi=s&0x3FF;
		// Empty entries hold -1 and are skipped.
		if(s>=0)
		{
			SpriteAtlas old=slotOwners[activeSlot][i];
			if(old!=null) old.imageCache[fr][fi]=null; // 实际淘汰旧图
		}
		// 更新
		short e=(short)((f&0x3FF)+(currentPalette<<10));
		slotFrames[activeSlot][i]=e;
		slotOwners[activeSlot][i]=this;
		slotFrameIdx[activeSlot]=(slotFrameIdx[activeSlot]+1)%slotCapacity[activeSlot];
		imageCache[currentPalette][f]=(Image)o;
	}
	
	/**
	 * Draws frame f at x,y with transform at, after remapping. The static mode decides the work:
	 * mode 3 only records the transform in visited, mode 1 only grows the dirty box, and mode 0
	 * draws. Bit 4 of at swaps width and height of the drawn box.
	 */
	void drawFrame(Graphics g, int f, int x, int y, int at) // 渲染单帧
	{
		if(remapIndex>=0) f=tileRemap[remapIndex][f]; // 重映射
		int w=frameWidth(f),h=frameHeight(f);
		int bw,bh;
		boolean swap=(at&4)!=0;
		if(swap){bw=h;bh=w;}else{bw=w;bh=h;}
		// The remapped index is the one marked in visited.
		if(mode==3){visited[f]|=(1<<(at&7));return;} // state mode
		if(mode==1) // dirty mode
		{
			// The box uses the transformed size. Example: a 10x20 frame drawn with bit 4 at (5,5)
			// extends the box to at least (25,15).
			if(x<dirtyX0)dirtyX0=x;
			if(y<dirtyY0)dirtyY0=y;
			if(x+bw>dirtyX1)dirtyX1=x+bw;
			if(y+bh>dirtyY1)dirtyY1=y+bh;
			return;
		}
		if(bw<=0||bh<=0||g==null) return; // 无效
		// 可见性裁剪
		int cx=g.getClipX(),cy=g.getClipY(),cw=g.getClipWidth(),ch=g.getClipHeight();
		// Frames lying completely outside the clip rectangle are skipped.
		if(x+bw<cx||y+bh<cy||x>=cx+cw||y>=cy+ch) return;
		Image img=null;
		if((flags&0x2000)!=0)
		{
			if(frameImages!=null&&frameImages[currentPalette]!=null) img=frameImages[currentPalette];
			// In whole-image mode each frame is a region at regionX and regionY of one image per
			// palette, taken in its untransformed size.
			if(img!=null) g.drawRegion(img,regionX(f),regionY(f),w,h,rot90Map[at&7],x,y,0);
		}
		if((flags&0x1000)!=0)
		{
			boolean rgb=hasAlpha;
			// Both caches are indexed by the remapped frame and the current palette.
			if(imageCache!=null&&imageCache[currentPalette]!=null) img=imageCache[currentPalette][f];
			int rgb_data[]=null;
			if(rgbCache!=null&&rgbCache[currentPalette]!=null) rgb_data=rgbCache[currentPalette][f];
			// With no cached image and no slot caching, the pixels are transformed in software and
			// blitted with drawRGB, and no Image is created.
			if(img==null&&!isCached())
			{
				if(rgb_data==null){rgb_data=decodeFrame(f);if(rgb_data==null)return;} // 解码失败
				if(at!=0) rgb_data=transformPixels(rgb_data,bw,bh,at);
				drawAt(g,rgb_data,0,bw,x,y,bw,bh,rgb);
				return;
			}
			if(img==null)
			{
				if(rgb_data==null) rgb_data=decodeFrame(f);
				if(rgb_data==null) return; // 解码失败
				// With bit 4 the image gets width bh and height bw, which is the frame's own size,
				// so drawRegion can apply the rotation.
				if(swap) img=Image.createRGBImage(rgb_data,bh,bw,rgb);
				else img=Image.createRGBImage(rgb_data,bw,bh,rgb);
			}
			int imw=img.getWidth(),imh=img.getHeight();
			// 缓存
			cacheImage(f,img);
			// A mapped transform of 0 draws the image directly. Any other transform goes through
			// drawRegion.
			if(rot90Map[at&7]==0) g.drawImage(img,x,y,0);
			else g.drawRegion(img,0,0,imw,imh,rot90Map[at&7],x,y,0);
		}
	}
	
	void drawCell(Graphics g, int f, int c, int x, int y, int at) { drawCellFlipped(g, f, c, x, y, at, 0, 0); } // 渲染cell
	
	/**
	 * Draws cell c of animation s: looks up its composite, offset and transform, then mirrors them
	 * by the caller's transform. A horizontal flip negates dx and composes flipHMap. Bit 4 rotates
	 * the offset, so offset (3,5) becomes x -5, y 3. ox and oy are subtracted from the position
	 * and passed on.
	 */
	void drawCellFlipped(Graphics g, int s, int c, int x, int y, int at, int ox, int oy) // 渲染cell(带翻转与原点)
	{
		int ci=cellStarts[s]+c;
		int gi=cellIndex(ci);
		int dx=cellX(ci),dy=cellY(ci);
		// Only the low four bits of the cell's flags are used as its transform.
		int fl=cellFlags[ci]&0xF;
		if((at&1)!=0){fl=(fl&~7)|flipHMap[fl&7];dx=-dx;}
		if((at&2)!=0){fl=(fl&~7)|flipVMap[fl&7];dy=-dy;}
		int ry;
		if((at&4)!=0){fl=(fl&~7)|rot270Map[fl&7];ry=dx;dx=-dy;}
		else ry=dy;
		drawGlyphRun(g,gi,dx+x-ox,ry+y-oy,fl,ox,oy);
	}
	
	/**
	 * Draws each tile of composite s at x,y with transform at. An empty composite draws nothing.
	 */
	void drawGlyphRun(Graphics g, int s, int x, int y, int at, int ox, int oy) // 渲染字形序列
	{
		int cnt=glyphStarts[s+1]-glyphStarts[s];
		if(cnt>0) for(int c=0;c<cnt;c++) drawGlyph(g,s,c,x,y,at,ox,oy);
	}
	
	/**
	 * Draws tile c of composite s. The caller's transform is composed into the tile's own
	 * transform, and the tile offset is mirrored together with the tile size. Example: a
	 * horizontal flip turns dx 2 of an 8-wide tile into -10. Tiles flagged 0x20 recurse into
	 * another composite; all other tiles draw a frame.
	 */
	void drawGlyph(Graphics g, int s, int c, int x, int y, int at, int ox, int oy) // 渲染单字形
	{
		int gi=glyphStarts[s]+c;
		int fl=tileAttrs[gi]&0xFF;
		int f=glyphIndex(gi);
		// The per-tile palette changes currentPalette and is not restored afterwards, so it affects
		// later draws.
		if((flags&0x100)!=0) currentPalette=tileFlags8[gi]&0xFF; // 调色板覆盖
		// A nested composite is not remapped, and its size stays 0, so mirroring uses only its
		// offset.
		int f2=((fl&0x20)==0&&remapIndex>=0)?tileRemap[remapIndex][f]:f;
		int w=0,h=0;
		if((fl&0x20)==0){w=frameWidth(f2);h=frameHeight(f2);}
		int dx=tileDx(gi),dy=tileDy(gi);
		// Bit 4 of the tile's own transform means the frame is drawn with width and height
		// swapped.
		if((fl&4)!=0){int t=w;w=h;h=t;}
		if((at&1)!=0){fl=(fl&~7)|flipHMap[fl&7];dx=-dx-w;}
		if((at&2)!=0){fl=(fl&~7)|flipVMap[fl&7];dy=-dy-h;}
		if((at&4)!=0){fl=(fl&~7)|rot270Map[fl&7];int t=-dy-h;dy=dx;dx=t;}
		dx+=x;dy+=y;
		// drawFrame applies the remap itself, so it receives the unmapped f. f2 only supplies the
		// size here.
		if((fl&0x20)!=0) drawGlyphRun(g,f2,dx,dy,fl&0xF,ox,oy);
		else drawFrame(g,f,dx,dy,fl&0xF);
	}
	
	int cellDx(int s, int c) { return cellX(cellStarts[s]+c); } // 单元X

	int cellDy(int s, int c) { return cellY(cellStarts[s]+c); } // 单元Y
	
	int cellValue(int s, int c) { return cellOffA8[cellStarts[s]+c]&0xFF; } // 单元值

	int cellCount(int s) { return cellStarts[s+1]-cellStarts[s]; } // 单元数
	
	int glyphDx(int s, int c) { return tileDx(glyphStarts[s]+c); } // 字形X
	
	int glyphDy(int s, int c) { return tileDy(glyphStarts[s]+c); } // 字形Y
	
	/**
	 * Size of the frame behind tile c, without remap or transform.
	 */
	int glyphWidth(int s, int c) { return frameWidth(glyphIndex(glyphStarts[s]+c)); } // 单元宽/字形

	int glyphHeight(int s, int c) { return frameHeight(glyphIndex(glyphStarts[s]+c)); } // 单元高/字形
	
	/**
	 * With the default spacing of 4, each line is 12 pixels tall.
	 */
	int lineHeight() { return textSpacing+8; } // 行高

	int linesIn(int y) { return y/lineHeight(); } // y所在行
	
	void drawText(Graphics g, String s, int x, int y, int a) { drawChars(g, s.toCharArray(), x, y, a); } // 文本渲染

	/**
	 * A maxWidth above 0 wraps by width. Otherwise lines break only at newline characters. The
	 * return value is the line count.
	 */
	int drawString(Graphics g, String s, int x, int y, int anchor, int maxWidth) { return drawWrapped(g, s.toCharArray(), x, y, anchor, 0, s.length(), maxWidth); } // 定宽/换行

	/**
	 * Splits t[start..end) into line starts in bk, which has room for 1024 entries. Vertical
	 * anchoring is applied once for the whole block, then each line is drawn on its own with
	 * horizontal anchoring. The bottom anchor (32) moves y up by (lines-1) line heights, e.g. 24
	 * pixels for 3 lines of 12. The center anchor (2) moves it half as far.
	 */
	int drawWrapped(Graphics g, char t[], int x, int y, int anchor, int start, int end, int maxWidth) { // 文本渲染核心
		int bk[]=new int[0x400];
		int lh=lineHeight();
		int lines;
		if(maxWidth>0) lines=wrapLines(t,start,end,maxWidth,bk); // 分割行(定宽)
		else lines=splitBy(t,start,end,'\n',bk); // 分割行(换行符)
		// The anchor bit is cleared so layoutText does not shift y a second time.
		if((anchor&32)!=0){y-=(lines-1)*lh;anchor&=~32;} // 锚点Y
		else if((anchor&2)!=0){y-=((lines-1)*lh)>>1;anchor&=~2;} // 锚点Y
		for(int i=0;i<lines;i++)
		{
			// lineStart and lineEnd limit layoutText, including its measuring pass, to this line, so
			// horizontal alignment works per line.
			lineStart=bk[i];lineEnd=bk[i+1];drawCharsFlag(g,t,x,y+i*lh,anchor,false);
		} 
		// Reset so later layoutText calls cover the whole array again.
		lineStart=-1;lineEnd=-1; // 清除
		return lines;
	}
	
	/**
	 * Greedy wrapping. pos grows by each character's advance as layoutText computes it; when pos
	 * reaches maxWidth, a new line starts at the last break point inside the current line, or at
	 * the current character if there is none, and scanning resumes there. A real newline and the
	 * two characters backslash-n both end a line. bk receives each line start and then end, and
	 * the line count is returned.
	 */
	int wrapLines(char t[], int start, int end, int maxWidth, int bk[]) { // 按宽度分行
		int line=0;bk[0]=start;
		int pos=0;
		// Index of the last space or punctuation mark, used as the break point.
		int lastSp=start;
		for(int i=start;i<end;i++)
		{
			int c=t[i]&0xFFFF;
			boolean esc;
			if('\\'==c&&i+1<end&&(t[i+1]&0xFFFF)=='n') // 换行符
			{
				esc=true;c='\n';
			}
			else esc=false;
			int adv;
			if(c>' ') // 字符
			{
				int ci=charIndex((char)c);
				int gi=glyphIndex(ci);
				if(gi==0) adv=4;
				else // 普通字符
				{
					int fw=frameWidth(gi);
					adv=tileDx(ci)*2+fw+1;
				}
			}
			else if(c==' ') // 空格符
			{
				lastSp=i;
				adv=4;
			}
			else if(c=='\n') // 换行符
			{
				pos=0;
				// For backslash-n, the next line starts after both characters, and the second
				// character is skipped.
				if(esc){line++;bk[line]=i+2;i++;adv=0;}
				else {line++;bk[line]=i;adv=0;}
			}
			else adv=0;
			if(adv>0)
			{
				pos+=adv;
				// The test is >=, so with maxWidth 40 a character that brings pos to exactly 40
				// moves to the next line.
				if(pos>=maxWidth)
				{
					pos=0;
					if('\n'==(t[bk[line]]&0xFFFF)) bk[line]++; // 换行符->下一行
					// Breaks after the last space or punctuation mark when it lies inside the
					// current line.
					if(line==0&&start<lastSp||line>0&&bk[line]<lastSp+1){i=lastSp+1;line++;bk[line]=i;} // 分裂行(词)
					else {line++;bk[line]=i;}
					// Undoes the loop's i++, so the character at the new line start is measured
					// again.
					i--;
				}
				else if(!((c>='0'&&c<='9')||(c>='A'&&c<='Z')||(c>='a'&&c<='z'))) // 非字母数字
				{
					// Punctuation listed here may not start a line. If it would, the line start
					// moves back to lastSp and scanning restarts from there.
					switch(c)
					{
						case '!':case '"':case '$':case '%':case '\'':case ',':case '.':case '8':case '9':case ':':case ';':case '?':
						case 12290:case 65281:case 65292:case 65306:case 65311: // 不可位于行首的标点
						if(bk[line]==i&&bk[line]!=lastSp) {bk[line]=lastSp;pos=0;i=lastSp-1;if(line==0) line++;continue;}
						break;
						default:
						break;
					}
					// Any non-alphanumeric character that did not force a break becomes the new
					// break point.
					lastSp=i;
				}
			}
		}
		line++;bk[line]=end;
		return line;
	}

	int frameWidth(int f) { if((flags&0x20)!=0) return frameWidths16[f]&0xFFFF; else return frameWidths8[f]&0xFF; } // 帧宽

	int frameHeight(int f) { if((flags&0x20)!=0) return frameHeights16[f]&0xFFFF; else return frameHeights8[f]&0xFF; } // 帧高

	/**
	 * Offset of the frame inside the whole image, or 0 when no offset arrays were loaded.
	 */
	int regionX(int f) { if((flags&0x10)!=0) return frameOffX16[f]&0xFFFF; else if((flags&8)!=0) return frameOffX8[f]&0xFF; else return 0; } // regionX

	int regionY(int f) { if((flags&0x10)!=0) return frameOffY16[f]&0xFFFF; else if((flags&8)!=0) return frameOffY8[f]&0xFF; else return 0; } // regionY
	
	void drawLines(boolean b,Graphics g, char t[], int x, int y, int a) { layoutText(b,g, t, x, y, a,true); } // 文本渲染(实际)
	/**
	 * Measuring pass: layoutText with draw false only writes lastTextWidth and lastTextHeight.
	 */
	void measureText(char t[]) { drawLines(false,null, t, 0, 0, 0); } // 文本渲染(测量)
	/**
	 * With b false, newline characters are ignored. drawWrapped uses this because its lines are
	 * already split.
	 */
	void drawCharsFlag(Graphics g, char t[], int x, int y, int a,boolean b) { layoutText(true,g, t, x, y, a,b); } // 文本渲染
	void drawChars(Graphics g, char t[], int x, int y, int a) { drawCharsFlag(g, t, x, y, a,true); } // 文本渲染
	/**
	 * Walks t[cs..ce) once. ps grows by glyph width plus twice the tile's dx plus 1, or by 4 for a
	 * space or a missing glyph, and py grows by one line height per newline. When drawing with
	 * alignment bits, a measuring pass runs first to shift x and y. Example: two glyphs 5 wide
	 * with dx 0 give ps 12, a measured width of 11 (the last 1-pixel gap is dropped) and a height
	 * of 8.
	 */
	void layoutText(boolean draw,Graphics g, char t[], int x, int y, int a,boolean newline) // 文本渲染 draw:false到measure模式,否则到渲染模式,t:字符串,x,y:锚点,a:对齐,true:换行符为新行真实
	{
		int cs=lineStart>=0?lineStart:0; // 开始
		int ce=lineEnd>=0?lineEnd:t.length; // 结束
		int ps=0; // 位置(X)
		int gi=-1;
		int py=0; // 位置(Y)
		if(draw) // 有锚点？
		{
			if((a&(1|2|8|32))!=0) // 对齐
			{
				measureText(t); // 测量
				if((a&8)!=0) x-=lastTextWidth; // 右侧
				else if((a&1)!=0) x-=lastTextWidth>>1; // 中间
				if((a&32)!=0) y-=lastTextHeight; // 底部
				else if((a&2)!=0) y-=lastTextHeight>>1; // 中间
			}
		}
		else // 测量
		{
			// Measuring starts at the origin, and glyphs are not drawn.
			x=0;y=0; // 重置
		}
		int mt=0;
		for(int i=cs;i<ce;i++)
		{
			int c=t[i]&0xFFFF;
			if('\\'==c&&i+1<ce&&(t[i+1]&0xFFFF)=='n') // 换行符
			{
				i++;c='\n';
			}
			if(c>' ') // 字符
			{
				int ci=charIndex((char)c);
				gi=glyphIndex(ci);
				// A tile pointing at frame 0 counts as having no glyph: it advances 4 pixels and
				// draws nothing.
				if(gi==0) // 无字形
				{
					ps+=4; // 空格
					continue;
				}
				if(draw)// 渲染
				{
					// ci is used here as tile ci of composite 0, and in glyphIndex directly as a
					// tile index. The two agree when composite 0 starts at tile 0.
					drawGlyph(g, 0, ci, x+ps, y+py, 0, 0, 0);
				}
				ps+=frameWidth(gi)+tileDx(ci)*2+1; // 下个字符
			}
			else if(c==' ') // 空格符
			{
				ps+=4; // 空格
			}
			else if(c=='\n'&&newline) // 换行符
			{
				mt=ps>mt?ps:mt; // 最大行
				py+=lineHeight(); // 下行
				ps=0; // 重置
			}
		}
		if(!draw)
		{
			if(ps<=mt) ps=mt;// 返回（真实）
			// The trailing gap is dropped only when the last character seen had a glyph.
			lastTextWidth=(ps>0&&gi!=0)?ps-1:ps;
			lastTextHeight=py+8;
		}
	}

	/**
	 * Maps a character to a tile index. In other atlases, letters of either case share tiles from
	 * 31 and digits start at 14, e.g. 'C' and 'c' give 33 and '7' gives 21. Other characters are
	 * looked up by their position in the string, then again as the character 32 code points lower.
	 * Unknown characters fall back to 0.
	 */
	int charIndex(char c) { // 字符ID
		// For the digit font atlas this is the position in charTable. Characters not in the table give
		// the negative value from binarySearchChar.
		if(this==GameCanvas.fontLarge) return binarySearchChar(charTable,c);
		int ci; // ID
		if(c>=65&&c<=90) ci=c-65+31; // 大写
		else if(c>=97&&c<=122) ci=c-97+31; // 小写
		else if(c>=48&&c<=57) ci=c-48+14; // 数字
		else ci=" !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00cc\u00a9".indexOf(c); // other chars
		if(ci==-1) ci=" !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00cc\u00a9".indexOf(c-32);
		if (ci < 0) ci = 0;
		return ci;
	}

	/**
	 * Uses the same frameCount >= 256 rule that load used to choose the array width.
	 */
	int glyphIndex(int tid) { if(frameCount>=256) return tileIdx16[tid]&0xFFFF; else return tileIdx8[tid]&0xFF; } // 字形idx

	int tileDx(int tid) { if((flags&0x80)!=0) return tileDx16[tid]; else return tileDx8[tid]; } // 字形dx

	int tileDy(int tid) { if((flags&0x80)!=0) return tileDy16[tid]; else return tileDy8[tid]; } // 字形dy
	
	/**
	 * The index width follows glyphCount, matching how load allocated the cell arrays.
	 */
	int cellIndex(int ci) { if(glyphCount>=256) return cellIdx16[ci]&0xFFFF; else return cellIdx8[ci]&0xFF; } // 单元帧idx

	int cellX(int ci) { if((flags&0x800)==0) return cellDx8[ci]; else return cellDx16[ci]; } // 单元dx

	int cellY(int ci) { if((flags&0x800)==0) return cellDy8[ci]; else return cellDy16[ci]; } // 单元dy
	
	/**
	 * Parses a little-endian resource at off: a 32-bit flag word, then the frame, composite and
	 * animation sections selected by bits 1, 2 and 4. Palettes and pixels follow when frames exist
	 * and bit 0x1000 or 0x2000 is set. Any exception, such as reading past the array, is swallowed
	 * and leaves the fields filled up to that point. Fields of sections absent from the data keep
	 * their previous values.
	 */
	void load(byte data[], int off) // 读取精灵数据(小端)
	{
		if(data==null) return;
		try
		{
			// Example: bytes 01 10 00 00 give flags 0x1001, which means frames plus per-frame
			// pixels.
			int fl=(data[off+0]&0xFF)+((data[off+1]&0xFF)<<8)+((data[off+2]&0xFF)<<16)+((data[off+3]&0xFF)<<24);
			int p=off+4;
			flags=fl;
			if((fl&1)!=0) // 帧
			{
				// Counts are 16-bit values cast to short, so values above 32767 become negative.
				frameCount=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
				p+=2;
				// Flag 8 takes precedence over 0x10 when both are set.
				if((fl&8)!=0){frameOffX8=new byte[frameCount];frameOffY8=new byte[frameCount];}
				else if((fl&0x10)!=0){frameOffX16=new short[frameCount];frameOffY16=new short[frameCount];}
				if((fl&0x20)!=0){frameWidths16=new short[frameCount];frameHeights16=new short[frameCount];}
				else{frameWidths8=new byte[frameCount];frameHeights8=new byte[frameCount];}
				for(int i=0;i<frameCount;i++)
				{
					if((fl&8)!=0){frameOffX8[i]=data[p++];frameOffY8[i]=data[p++];}
					else if((fl&0x10)!=0)
					{
						frameOffX16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
						frameOffY16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
					}
					if((fl&0x20)!=0)
					{
						frameWidths16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
						frameHeights16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
					}
					else{frameWidths8[i]=data[p++];frameHeights8[i]=data[p++];}
				}
			}
			if((fl&2)!=0) // 组合帧
			{
				short n=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
				p+=2;
				if(n>0)
				{
					// The tile index width depends on frameCount, and the cell index width
					// depends on glyphCount. Sections must therefore stay in the order frames,
					// composites, animation.
					if(frameCount>=256) tileIdx16=new short[n]; else tileIdx8=new byte[n];
					if((fl&0x80)!=0){tileDx16=new short[n];tileDy16=new short[n];}
					else{tileDx8=new byte[n];tileDy8=new byte[n];}
					if((fl&0x100)!=0) tileFlags8=new byte[n];
					tileAttrs=new byte[n];
					for(int i=0;i<n;i++)
					{
						if(frameCount>=256){tileIdx16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;}
						else tileIdx8[i]=data[p++];
						if((fl&0x80)!=0)
						{
							tileDx16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
							tileDy16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
						}
						else{tileDx8[i]=data[p++];tileDy8[i]=data[p++];}
						if((fl&0x100)!=0) tileFlags8[i]=data[p++];
						tileAttrs[i]=data[p++];
					}
				}
				short cnt=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
				p+=2;
				glyphCount=cnt;
				glyphStarts=new short[cnt+1];
				if((fl&0x400)!=0) glyphPixStarts=new short[cnt+1];
				short gs=0,bs=0;
				for(int i=0;i<cnt;i++)
				{
					// Per-composite counts are single signed bytes summed into start positions,
					// e.g. counts 3 and 2 give starts 0, 3 and 5. A count is therefore at most
					// 127.
					if((fl&0x400)!=0){glyphPixStarts[i]=bs;bs+=data[p++];}
					glyphStarts[i]=gs;gs+=data[p++];
				}
				if((fl&0x400)!=0) glyphPixStarts[cnt]=bs;
				glyphStarts[cnt]=gs;
				if((fl&0x400)!=0) // 框
				{
					short nb=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
					p+=2;
					// Four values are stored per box.
					if((fl&0x80)!=0) glyphBox16=new short[nb<<2]; else glyphBox8=new byte[nb<<2];
					for(int i=0;i<nb;i++)
					{
						if((fl&0x80)!=0)
						{
							glyphBox16[i*4+0]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
							glyphBox16[i*4+1]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
							glyphBox16[i*4+2]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
							glyphBox16[i*4+3]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
						}
						else
						{
							glyphBox8[i*4+0]=data[p++];
							glyphBox8[i*4+1]=data[p++];
							glyphBox8[i*4+2]=data[p++];
							glyphBox8[i*4+3]=data[p++];
						}
					}
				}
			}
			if((fl&4)!=0) // 动画
			{
				short n=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
				p+=2;
				if(n>0)
				{
					if((fl&0x800)!=0){cellDx16=new short[n];cellDy16=new short[n];}
					else{cellDx8=new byte[n];cellDy8=new byte[n];}
					if(glyphCount>=256) cellIdx16=new short[n]; else cellIdx8=new byte[n];
					cellOffA8=new byte[n];
					cellFlags=new byte[n];
					for(int i=0;i<n;i++)
					{
						if(glyphCount>=256){cellIdx16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;}
						else cellIdx8[i]=data[p++];
						if((fl&0x800)!=0)
						{
							cellDx16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
							cellDy16[i]=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));p+=2;
						}
						else{cellDx8[i]=data[p++];cellDy8[i]=data[p++];}
						cellOffA8[i]=data[p++];
						cellFlags[i]=data[p++];
					}
				}
				animationCount=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
				p+=2;
				cellStarts=new short[animationCount+1];
				short cs=0;
				// Cell counts per animation are summed the same way, one signed byte each.
				for(int i=0;i<animationCount;i++){cellStarts[i]=cs;cs+=data[p++];}
				cellStarts[animationCount]=cs;
			}
			if(frameCount>0)
			{
				if((fl&0x1000)!=0||(fl&0x2000)!=0) // 调色板与像素
				{
					byte fmt=data[p++];
					paletteCount=data[p++];
					paletteSize=data[p++]&0xFF;
					// A stored size of 0 means 256 entries. paletteCount is read as a signed byte.
					if(paletteSize==0) paletteSize=256;
					palettes=new int[paletteCount][];
					for(int k=0;k<paletteCount;k++)
					{
						palettes[k]=new int[paletteSize];
						if(fmt==1) // ARGB8888
						{
							for(int j=0;j<paletteSize;j++)
							{
								int c=(data[p+0]&0xFF)+((data[p+1]&0xFF)<<8)+((data[p+2]&0xFF)<<16)+((data[p+3]&0xFF)<<24);
								p+=4;
								// Magenta of any alpha becomes 0xFF00FF with alpha 0.
								// setPaletteAlpha skips this value.
								if((0xFFFFFF&c)==0xFF00FF) c=0xFF00FF;
								if((c&0xFF000000)!=0xFF000000) hasAlpha=true;
								palettes[k][j]=c;
								if(debugDump) System.out.print(","+Integer.toHexString(c));
							}
						}
						else if(fmt==3) // ARGB4444
						{
							for(int j=0;j<paletteSize;j++)
							{
								short s=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
								p+=2;
								if((s&0xF000)!=0xF000) hasAlpha=true;
								// Each 4-bit channel fills both nibbles of its byte, e.g. 0xF0F0
								// becomes 0xFF00FF00.
								palettes[k][j]=s&0xF|((s&0xF000)<<16|(s&0xF000)<<12|(s&0xF00)<<12|(s&0xF00)<<8|(s&0xF0)<<8|(s&0xF0)<<4|(s&0xF)<<4);
							}
						}
						else if(fmt==4) // ARGB1555
						{
							for(int j=0;j<paletteSize;j++)
							{
								short s=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
								p+=2;
								int alpha;
								if((0x8000&s)!=0x8000){hasAlpha=true;alpha=0;}
								else alpha=0xFF000000;
								// Five-bit channels move to the top of each byte, e.g. 0x801F
								// becomes 0xFF0000F8. A clear top bit gives alpha 0.
								int c=(s&0x1F)<<3|(alpha|(s&0x7C00)<<9|(s&0x3E0)<<6);
								// A transparent pure magenta, 0x7C1F, decodes to 0xF800F8 and is
								// normalized to 0xFF00FF.
								if(c==0xF800F8) c=0xFF00FF;
								palettes[k][j]=c;
							}
						}
						else if(fmt==5) // RGB565
						{
							for(int j=0;j<paletteSize;j++)
							{
								short s=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
								p+=2;
								int alpha;
								// 0xF81F is the transparent key. It decodes to 0xF800F8 with alpha
								// 0 and is then normalized.
								if((0xFFFF&s)==0xF81F){hasAlpha=true;alpha=0;}
								else alpha=0xFF000000;
								int c=(s&0x1F)<<3|(alpha|(0xF800&s)<<8|(s&0x7E0)<<5);
								if(c==0xF800F8) c=0xFF00FF;
								palettes[k][j]=c;
							}
						}
						else if(fmt==6) // RGB332
						{
							for(int j=0;j<paletteSize;j++)
							{
								int v=data[p++]&0xFF;
								int alpha;
								// The single value 0xC0 is treated as transparent with alpha 0.
								if(v==0xC0){hasAlpha=true;alpha=0;}
								else alpha=0xFF000000;
								palettes[k][j]=(v&3)<<6|(alpha|(v&0xE0)<<16|(v&0x1C)<<11);
							}
						}
					}
					pixelCodec=data[p++];
					if(pixelCodec==11||pixelCodec==15) // 游程掩码位数
					{
						// codeShift becomes the number of bits needed for paletteSize-1, and
						// codeMask that many low bits. Example: 16 entries give shift 4 and mask
						// 0xF.
						int m=paletteSize-1;
						codeMask=1;
						codeShift=0;
						while(m!=0){m>>=1;codeMask<<=1;codeShift++;}
						codeMask--;
					}
					if((fl&0x2000)!=0) // 整图
					{
						imageWidth=(short)((data[p+0]&0xFF)+((data[p+1]&0xFF)<<8));
						imageHeight=(short)((data[p+2]&0xFF)+((data[p+3]&0xFF)<<8));
						int sz=(data[p+4]&0xFF)+((data[p+5]&0xFF)<<8)+((data[p+6]&0xFF)<<16)+((data[p+7]&0xFF)<<24);
						pixelData=new byte[sz];
						System.arraycopy(data,p+8,pixelData,0,sz);
					}
					else // 逐帧
					{
						// All frame sizes come first, then all frame data back to back. Offsets
						// are running sums, e.g. sizes 10, 0 and 7 give offsets 0, 10 and 10.
						frameDataOffsets=new int[frameCount];
						int total=0;
						for(int i=0;i<frameCount;i++)
						{
							int sz=(data[p+0]&0xFF)+((data[p+1]&0xFF)<<8)+((data[p+2]&0xFF)<<16)+((data[p+3]&0xFF)<<24);
							p+=4;
							frameDataOffsets[i]=total;
							total+=sz;
						}
						pixelData=new byte[total];
						System.arraycopy(data,p,pixelData,0,total);
					}
				}
				// A negative remapIndex turns off frame remapping.
				remapIndex=-1;
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Expands the encoded pixels of frame f, or of the whole image with flag 0x2000, into ARGB
	 * through palettes[currentPalette]. The result is the shared bufferA when w*h fits in it, so a
	 * caller that keeps it must copy it before the next decode. Errors such as running off the
	 * data are swallowed, and the partly filled buffer is returned. Any other codec value writes
	 * no pixels.
	 */
	int[] decodeFrame(int f) // 像素解码
	{
		if(pixelData==null) return null;
		// Per-frame mode cannot locate a frame without its offsets.
		if(frameDataOffsets==null&&(flags&0x1000)!=0) return null;
		int w,h;
		if((flags&0x2000)!=0) w=imageWidth; else w=frameWidth(f);
		if((flags&0x2000)!=0) h=imageHeight; else h=frameHeight(f); // 帧尺寸
		if(w<=0||h<=0) return null;
		// Created once, then reused by every later decode.
		if(bufferA==null) bufferA=new int[0x12C32];
		int out[]=w*h<=bufferA.length?bufferA:new int[w*h];
		if(palettes==null||palettes[currentPalette]==null) return null; // 无效调色板
		int pl[]=palettes[currentPalette];
		byte d[]=pixelData; // 数据
		int pp=0;
		int t=w*h;
		int p;
		if((flags&0x2000)!=0) p=0; else p=frameDataOffsets[f];
		try
		{
			// Each byte holds a palette index in its low codeShift bits and a run length above
			// them, and writes run+1 pixels. Example: with shift 4, 0x23 writes entry 3 three
			// times.
			if(pixelCodec==11) // 游程(低位为颜色)
			{
				int j;
				while(pp<t)
				{
					int tx=d[p++]&0xFF;
					int pi=pl[codeMask&tx];
					j=tx>>codeShift;
					while(j-->=0) out[pp++]=pi;
				}
			}
			else if(pixelCodec==12) // 游程
			{
				int j;
				while(pp<t)
				{
					int tx=d[p++]&0xFF;
					// A byte above 127 is a run of (byte-128) copies of the next byte's entry,
					// e.g. 0x83 0x05 writes entry 5 three times. A lower byte is a single pixel,
					// so indices above 127 appear only in runs.
					if(tx>127)
					{
						int pi=pl[d[p++]&0xFF];
						j=tx-128;
						while(j-->0) out[pp++]=pi;
					}
					else out[pp++]=pl[tx];
				}
			}
			else if(pixelCodec==13) // 游程+原样序列
			{
				int j;
				while(pp<t)
				{
					int tx=d[p++]&0xFF;
					int pi;
					// Runs work as in codec 12. Otherwise the byte counts the literal indices that
					// follow, e.g. 0x02 0x04 0x07 writes entries 4 and 7.
					if(tx>127)
					{
						tx-=128;
						pi=pl[d[p++]&0xFF];
						j=tx;
						while(j-->0) out[pp++]=pi;
					}
					else
					{
						j=pp;
						while(tx-->0) out[j++]=pl[d[p++]&0xFF];
						pp=j;
					}
				}
			}
			else if(pixelCodec==9) // 8位索引
			{
				while(--t>=0) out[pp++]=pl[d[p++]&0xFF];
			}
			else if(pixelCodec==4) // 4位索引
			{
				// Two pixels per byte, high nibble first. The byte count is rounded up, e.g. t=5
				// reads (5+2)>>1 = 3 bytes.
				int tx=t+((t&1)==0?0:2)>>1;
				int pi;
				while(--tx>=0)
				{
					pi=d[p++];
					out[pp++]=pl[pi>>4&0xF];
					out[pp++]=pl[pi&0xF];
				}
			}
			else if(pixelCodec==2) // 2位索引
			{
				// Four pixels per byte, from the top bits down. Example: t=5 reads (5+4)>>2 = 2
				// bytes.
				int tx=t+((t&3)==0?0:4)>>2;
				int pi;
				while(--tx>=0)
				{
					pi=d[p++];
					out[pp++]=pl[pi>>6&3];
					out[pp++]=pl[pi>>4&3];
					out[pp++]=pl[pi>>2&3];
					out[pp++]=pl[pi&3];
				}
			}
			else if(pixelCodec==1) // 1位索引
			{
				// Eight pixels per byte, most significant bit first. Example: t=10 reads (10+8)>>3
				// = 2 bytes.
				int tx=t+((t&7)==0?0:8)>>3;
				while(--tx>=0)
				{
					byte pix=d[p++];
					out[pp++]=pl[pix>>7&1];
					out[pp++]=pl[pix>>6&1];
					out[pp++]=pl[pix>>5&1];
					out[pp++]=pl[pix>>4&1];
					out[pp++]=pl[pix>>3&1];
					out[pp++]=pl[pix>>2&1];
					out[pp++]=pl[pix>>1&1];
					out[pp++]=pl[pix&1];
				}
			}
		}
		catch(Exception e){}
		return out;
	}

	/**
	 * Turns on bounded caching through the given slot. An atlas that already has a slot keeps it.
	 * Empty image arrays are allocated for every palette so cacheImage can index them.
	 */
	public void setActiveSlot(int slot) // 设置cache
	{
		if(isCached()||slot<0||slot>=slotCapacity.length) return; // 无效
		activeSlot=slot; // 设置slot
		if(imageCache==null) // 分配？
		{
			imageCache=new Image[paletteCount][];
			for(int i=0;i<paletteCount;i++) // all
			{
				imageCache[i]=new Image[frameCount];
			}
		}
	}

	boolean isCached() // cache模式?
	{
		return activeSlot>=0;
	}

	void setPalette(int f) // 设置调色板索引
	{
		// Out-of-range indices are ignored, and the previous palette stays current.
		if(f>=0&&f<paletteCount) // 范围
		{
			currentPalette=f; // 设置
		}
	}

	/**
	 * Returns the whole-image bitmap built by fillFrames for palette f, or null when none has been
	 * built.
	 */
	Image frameImage(int f) { // 获取整图
		if(frameImages!=null) return frameImages[f];
		return null;
	}

	// static

	public static void initSlots(int total) // 初始化
	{
		// Creates empty tables for total slots. Each slot still needs allocSlot before an atlas
		// uses it, because cacheImage indexes slotFrames[slot].
		slotFrames=new short[total][];
		slotOwners=new SpriteAtlas[total][];
		slotFrameIdx=new int[total];
		slotCapacity=new int[total];
	}

	/**
	 * Gives the slot a ring of total entries, all marked empty with -1.
	 */
	public static void allocSlot(int slot,int total) // 分配
	{
		if(slot<0||slot>=slotCapacity.length) return; // 无效
		slotCapacity[slot]=total;
		slotFrames[slot]=new short[total];
		slotOwners[slot]=new SpriteAtlas[total];
		for(int i=0;i<slotFrames[slot].length;i++) // all
		{
			slotFrames[slot][i]=-1; // 清空
		}
	}

	/**
	 * Drops the slot's ring. Images already cached in atlases are not cleared.
	 */
	public static void freeSlot(int slot) // 释放
	{
		if(slot<0||slot>=slotCapacity.length) return; // 无效
		slotFrames[slot]=null;
		slotOwners[slot]=null;
		slotFrameIdx[slot]=0;
		slotCapacity[slot]=0;
	}

	/**
	 * Rewrites palette dst so that each opaque, non-key color takes its alpha from the red channel
	 * of palette src at the same index. Example: a src entry 0xFF800000 gives alpha 0x80. Entries
	 * with alpha 0, and the 0xFF00FF key, keep their value. Palette src must be at least as long
	 * as dst.
	 */
	void setPaletteAlpha(int dst,int src) // 设置透明调色板
	{
		if(palettes==null) return; // 无效
		hasAlpha=true; // 有alpha
		for(int j=0;j<palettes[dst].length;j++) // all
		{
			if((palettes[dst][j]&0xFFFFFF)!=0xFF00FF&&(palettes[dst][j]>>24)!=0) // !透明
			{
				palettes[dst][j]&=0xFFFFFF;
				palettes[dst][j]|=(palettes[src][j]&0xFF0000)<<8; // alpha
			}
		}
	}

	static void drawAt(Graphics g, int t[], int start, int stride, int x, int y, int w, int h, boolean alpha) { // 渲染to位置
		// Converts the linear start index into source x and y through stride, and clips against a
		// fixed 240 by 320 canvas.
		drawClipped(g, 240, 320, t, stride, start%stride, start/stride, x, y, w, h, alpha);
	}

	/**
	 * Clips the source rectangle to the canvas, trims the left and top edges by moving the start
	 * index, then draws with drawRGB. Example: dstX -3 with w 10 skips 3 source pixels and draws 7
	 * pixels wide at x 0.
	 */
	static void drawClipped(Graphics g, int canvasW, int canvasH, int pixels[], int stride, int srcX, int srcY, int dstX, int dstY, int w, int h, boolean alpha) { // 裁剪渲染
		int si=srcX+srcY*stride;
		if(dstX>=canvasW||dstX+w<=0||dstY>=canvasH||dstY+h<=0) return;
		// canvas区域
		int cx=g.getClipX(),cy=g.getClipY(),cw=g.getClipWidth(),ch=g.getClipHeight();
		// Returns when the current clip lies entirely outside the canvas.
		if(cx>=canvasW||cx+cw<=0||cy>=canvasH||cy+ch<=0) return; // canvas不可见
		// 计算可见位图区域
		if(dstX<=0){si=si-dstX;w=w+dstX;dstX=0;}
		int vw=dstX+w>=canvasW?canvasW-dstX:w;
		if(dstY+h>=canvasH) h=canvasH-dstY;
		if(dstY<=0){h=h+dstY;si-=dstY*stride;dstY=0;}
		// 压缩
		if(si>0)
		{
			// The visible pixels are copied to the start of a scratch buffer, so the caller's
			// buffer stays unchanged.
			int moved[]=scratchBuffer(pixels);
			int sz=pixels.length;
			int idx=0;
			// The copy runs to the end of the source array, so the scratch buffer must hold the
			// source length minus si.
			for(int i=si;i<sz;i++) moved[idx++]=pixels[i];
			pixels=moved;
			si=0;
		}
		g.drawRGB(pixels,si,stride,dstX,dstY,vw,h,alpha); // 渲染可见
	}

	/**
	 * Returns a shared buffer that differs from s: bufferB when s is bufferA, otherwise bufferA.
	 * Both are created with the same size on first use.
	 */
	public final static int[] scratchBuffer(int s[]) // 缓冲（乒乓）
	{
		if(s==null||s!=bufferA){if(bufferA==null) bufferA=new int[0x12C32];return bufferA;}
		else if(s==null||s!=bufferB){if(bufferB==null) bufferB=new int[0x12C32];return bufferB;}
		else return null; // 无效
	}

	static int scratch[]={0,0,0,0};

	/**
	 * Records line starts in bk: start first, then the index of each separator, then end, and
	 * returns the line count. Example: "ab\ncd" gives 0, 2, 5 and 2 lines. Each line after the
	 * first begins at its separator.
	 */
	static int splitBy(char t[], int start, int end, int sep, int bk[]) { // 分割
		int line=0;
		bk[0]=start;
		for(int i=start;i<end;i++)
			if(t[i]==sep) bk[++line]=i;
		bk[++line]=end;
		return line;
	}

	/**
	 * Returns src unchanged for transform 0. Otherwise it writes the transformed w x h pixels into
	 * the scratch buffer that is not src. Cases 4 to 7 read the source with a row stride of h, so
	 * they expect w and h already swapped, as drawFrame passes them. The result is overwritten by
	 * later scratch use.
	 */
	public final static int[] transformPixels(int src[], int w, int h, int at) { // 像素变换
		int dst[];
		int sp=0;
		if((at&7)==0) return src;
		// Reading src and writing dst never share a buffer.
		dst=scratchBuffer(src); // 临时
		switch(at&7)
		{
			case 1: // 水平翻转
			{
				int si=(h-1)*w,p=w*h;
				while(--h>=0)
				{
					for(int x=w;--x>=0;) dst[--p]=src[si++];
					si-=w<<1;
				}
				break;
			}
			case 2: // 垂直翻转
			{
				int p=(h-1)*w;
				while(--h>=0)
				{
					System.arraycopy(src,sp,dst,p,w);
					p-=w;
					sp+=w;
				}
				break;
			}
			case 3: // 旋转180
				// Reversing the whole array rotates by 180 degrees, e.g. a row [a,b] becomes
				// [b,a].
				for(int si=w*h-1;si>=0;) dst[sp++]=src[si--];
				break;
			case 4: // 转置类变换
			{
				int p=w*h;
				for(int y=h;--y>=0;)
					for(int si=y,x=w;--x>=0;si+=h) dst[--p]=src[si];
				break;
			}
			case 5:
			{
				int p=w*h;
				for(int y=h;--y>=0;)
					for(int si=h-1-y,x=w;--x>=0;si+=h) dst[--p]=src[si];
				break;
			}
			case 6:
			{
				int p=w*h;
				int si=p-1;
				for(int y=h;--y>=0;)
				{
					int next=si-1;
					for(int x=w;--x>=0;si-=h) dst[--p]=src[si];
					si=next;
				}
				break;
			}
			case 7:
			{
				int p=w*h;
				int si=p-h;
				for(int y=h;--y>=0;)
				{
					int next=si+1;
					for(int x=w;--x>=0;si-=h) dst[--p]=src[si];
					si=next;
				}
				break;
			}
			default:
				break;
		}
		return dst;
	}

	/**
	 * Box of frame tid at the origin. Width and height are swapped when bit 4 of at is set.
	 */
	void glyphBox(int box[], int tid, int at) { // 帧box
		cellBox(box,tid,0,0,at);
	}

	/**
	 * Box of stored sub-box c of composite s under transform at, relative to the origin.
	 */
	void glyphBoxFlip(int box[], int s, int c, int at) { // at后box
		transformBox(box,s,c,at,0,0);
	}

	/**
	 * Bounds of tile number at of composite start. For a nested composite this is that composite's
	 * union box; otherwise it is the tile offset plus its frame size, without remap or the tile's
	 * own transform.
	 */
	void glyphBoxAt(int box[], int start, int at) { // 子图块box
		int gi=glyphStarts[start]+at;
		int fl=tileAttrs[gi]&0xFF;
		int gi2=glyphIndex(gi);
		if((fl&0x20)!=0) transformBox(box,gi2,-1,0,0,0); // 复合字形
		else
		{
			// atlas box
			box[0]=glyphDx(start,at);
			box[1]=glyphDy(start,at);
			box[2]=box[0]+glyphWidth(start,at);
			box[3]=box[1]+glyphHeight(start,at);
		}
	}

	/**
	 * Fills left, top, right, bottom for frame tid placed at x,y.
	 */
	void cellBox(int box[], int tid, int x, int y, int at) { // at boxID
		box[0]=x;box[1]=y;
		box[2]=x;box[3]=y;
		if((at&4)==0) // 未转置
		{
			box[2]+=frameWidth(tid);
			box[3]+=frameHeight(tid);
		}
		else // 转置
		{
			box[2]+=frameHeight(tid);
			box[3]+=frameWidth(tid);
		}
	}

	/**
	 * Works in two modes and returns left, top, right, bottom. With stored boxes (flag 0x400) and
	 * fid >= 0, it reads sub-box fid of composite tid and mirrors it about x0,y0; an fid out of
	 * range gives an all-zero box. Otherwise it unions the boxes of all of tid's tiles and mirrors
	 * that. Example: stored box 2,3,4,5 at the origin gives 2,3,6,8, and with at=1 it gives
	 * -6,3,-2,8.
	 */
	void transformBox(int box[], int tid, int fid, int at, int x0, int y0) { // 组合帧box
		if(glyphPixStarts!=null&&box!=null&&fid>=0)
		{
			int start=glyphPixStarts[tid];
			int cnt=glyphPixStarts[tid+1]-start;
			if(cnt>0&&fid<cnt)
			{
				int p=(start+fid)<<2;
				if((flags&0x80)!=0)
				{
					if(glyphBox16!=null)
					{
						box[0]=glyphBox16[p];
						box[1]=glyphBox16[p+1];
						box[2]=glyphBox16[p+2]&0xFFFF; // w
						box[3]=glyphBox16[p+3]&0xFFFF; // h
					}
				}
				else if(glyphBox8!=null)
				{
					box[0]=glyphBox8[p];
					box[1]=glyphBox8[p+1];
					box[2]=glyphBox8[p+2]&0xFF;
					box[3]=glyphBox8[p+3]&0xFF;
				}
				int bx=(at&1)!=0?box[0]+box[2]+x0:x0-box[0]; // anchor
				int by=(at&2)!=0?box[1]+box[3]+y0:y0-box[1];
				box[0]=-bx;
				box[1]=-by;
				if((at&4)==0) // 未转置
				{
					box[2]=box[0]+box[2];
					box[3]=box[1]+box[3];
				}
				else // 转置
				{
					int w=box[2];
					box[2]=box[0]+box[3];
					box[3]=box[1]+w;
				}
			}
			else { box[3]=0;box[2]=0;box[1]=0;box[0]=0; } // 无效
		}
		else
		{
			// 合并所有子图块的box
			int bw=0;
			int cnt=glyphStarts[tid+1]-glyphStarts[tid];
			int bx=0,bh=0,by=0;
			// bx, by, bw and bh hold the union as origin and size, starting from an empty box at
			// 0,0, so the union always includes the origin.
			for(int i=0;i<cnt;i++)
			{
				glyphBoxAt(box,tid,i);
				if(box[0]<bx){bw=bw+bx-box[0];bx=box[0];}
				if(box[1]<by){bh=bh+by-box[1];by=box[1];}
				if(box[2]>bx+bw) bw=box[2]-bx;
				if(box[3]>by+bh) bh=box[3]-by;
			}
			// Mirrors the union about x0,y0 the same way as a stored box.
			int ay=(at&2)!=0?by+bh+y0:y0-by;
			box[0]=-((at&1)!=0?bx+bw+x0:x0-bx);
			box[1]=-ay;
			box[2]=bw+box[0];
			box[3]=bh+box[1];
		}
	}

	/**
	 * Box of sub-box id of the composite in cell bid of animation tid. The cell offset is mirrored
	 * by at, and the cell's low four transform bits are combined with at by XOR.
	 */
	void cellTransformBox(int box[], int tid, int bid, int id, int at, int x0, int y0) { // 单元box
		int ci=cellStarts[tid]+bid;
		int gi=cellIndex(ci);
		int bx=(at&1)!=0?cellX(ci)+x0:x0-cellX(ci);
		int by=(at&2)!=0?cellY(ci)+y0:y0-cellY(ci);
		transformBox(box,gi,id,at^cellFlags[ci]&15,bx,by);
	}

	/**
	 * Same as cellTransformBox with the anchor at the origin.
	 */
	void glyphBoxOffset(int box[], int tid, int bid, int id, int at) { // 单元box(原点)
		cellTransformBox(box,tid,bid,id,at,0,0);
	}
}
