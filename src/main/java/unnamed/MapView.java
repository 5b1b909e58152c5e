/*
 * Loads a tile map and its tile sheets, keeps an off-screen image one tile wider than the screen,
 * and scrolls it horizontally by shifting pixels and drawing only the newly exposed column. The
 * constructor reads tile counts, the map file, the sheets and, on stage 1, the parallax layers.
 * renderBuffer(true) fills the visible columns; after that, scroll advances pixelOffset and
 * scrollPos and calls renderBuffer(false) for each whole tile crossed, while paint draws the
 * buffer at -pixelOffset. Overlay codes in the bottom five rows become map objects or items
 * through the static game when their column is drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapView
{ public static GameMain game;
public int bufferWidth;
public int bufferHeight;
public int scrollPos;
/**
 * Number of whole columns the buffer has been shifted left; the next column drawn is screenWidth +
 * scrollColumn.
 */
private short scrollColumn;
private short rowCount;
/**
 * Sub-tile scroll in pixels, kept below tileSize except when the map end clamps it to tileSize.
 */
private short pixelOffset;
public short mapWidth;
public short mapHeight;
public short viewHeight;
private short rightEdgeX;
public int column;
private short screenWidth;
/**
 * Tile code last drawn at rightEdgeX for each row; 0xFF forces a redraw.
 */
private byte[] rowCache;
/* Map file:
 * 4 x 16 bytes: tile sheet names
 * 4 bytes: width, little-endian
 * 4 bytes: height, little-endian
 * height * width bytes: tile codes
 * 5 * width bytes: overlay codes of the bottom 5 rows
 **/
private byte mapTiles[][];
private byte overlays[][];
// tile codes at or above this value draw a mirrored copy of tile (code - spriteTileStart)
private byte spriteTileStart;
private byte tileSize;

/**
 * Stays all 0xFF and serves as the template copied into rowCache to reset it.
 */
private byte[] rowBuffer;
public static Image buffer;
private Graphics bufferGraphics;
public int shake;
public boolean finished;
private static int transform = Sprite.TRANS_MIRROR;

private static byte[] config;
private static Image[] tiles;
private static String[] tileNames;
private int animFrame;
private int animTimer;

public MapView(String fileToLoad, int tileSize, int bufWidth, int bufHeight, GameMain game)
{
    // game is static, so every view uses the game passed to the most recent constructor.
    MapView.game = game;	
    // Outside stage 1 the parallax images and animation strip are dropped so they can be
    // collected; on stage 1 the existing ones are reused.
    if (GameMain.stage!=1)
    { parallaxLayers=null; if (GameMain.stage!=1) animStrip=null;
        System.gc(); }

    // Buffer width: smallest multiple of the tile size covering the screen plus one tile
    int width=0;
    while ((width<GameCanvas.instance.getWidth()+tileSize) || (width%tileSize!=0)) width+=tileSize;
    
    // tileNames and config are static, allocated once and overwritten by each later view.
    if (tileNames==null) { tileNames = new String[4]; config = new byte[4]; }
    this.tileSize = (byte)tileSize;
    scrollColumn = 0;
    pixelOffset = 0;
    scrollPos=0;
    
    InputStream is = getClass().getResourceAsStream(
                new StringBuffer().append("/").append(GameMain.stage).append("_").append(GameMain.round).append("cfg.txt").toString());
    DataInputStream dataInput = new DataInputStream(is);

    try
    {
        // tile counts of the four tile sheets
        for (int i=0; i<4; i++)
        {
            // A failed read is swallowed, leaving the previous view's counts, or zeros on the
            // first load.
            config[i]=(byte)GameMain.readNumber(dataInput);
        }

        dataInput.close();
    }
    catch (Exception e)
    {

    }
    
   StringBuffer name = new StringBuffer();
    byte b;
    is = getClass().getResourceAsStream(fileToLoad);
    dataInput = new DataInputStream(is);
    try
    {
        for (int e=0;e<4;e++)
        {
            // Each name occupies exactly 16 bytes; zero bytes are skipped rather than ending the
            // name.
            name.delete(0, name.length());
            for (int z=0;z<16;z++)
            if ((b = dataInput.readByte())!=(byte)0)
                name.append((char)b);
            tileNames[e]=name.toString();
        }
        
        mapWidth = (short)readLeInt(dataInput);
        mapHeight = (short)readLeInt(dataInput);
        
        
        // A height of 0 means the buffer covers the full map height.
        if (bufHeight==0) bufHeight=mapHeight*this.tileSize;
        mapTiles = new byte[mapHeight][mapWidth];
        for (int i2=0; i2<mapHeight; i2++)
        {
            for (int i3=0; i3<mapWidth; i3++)
            {
                mapTiles[i2][i3] = dataInput.readByte();
            }
        }
        overlays = new byte[5][mapWidth];
        for (int i2=0; i2<5; i2++)
        {
            for (int i3=0; i3<mapWidth; i3++)
            {
                overlays[i2][i3] = dataInput.readByte();
            }
        }
        dataInput.close();
        System.gc();
        viewHeight=(short)(this.tileSize*mapHeight);
        // The buffer is static and created only once, so later views reuse it whatever size they
        // pass; the lines below read the real size back.
        if (buffer==null)
        {
            bufferWidth=width;
            bufferHeight=bufHeight;
            buffer=null; System.gc();
            buffer = Image.createImage(bufferWidth, bufferHeight);
        }
        
        
        bufferWidth=buffer.getWidth();
        bufferHeight=buffer.getHeight();
        
        // Columns in the buffer, not the screen: a 192-pixel buffer with 16-pixel tiles gives 12.
        screenWidth = (short)(bufferWidth/this.tileSize);
        // Equals mapHeight, because viewHeight is tileSize * mapHeight.
        rowCount = (short)(viewHeight/this.tileSize);
        // Left x of the last buffer column, where incremental columns are drawn: 192 - 16 = 176.
        rightEdgeX = (short)(bufferWidth-this.tileSize);
        
        rowCache = new byte[rowCount];
        
        rowBuffer = new byte[rowCount];
        for (int zz=0; zz<rowBuffer.length; zz++) rowBuffer[zz]=(byte)0xFF;
        
        // Sum of the four sheet counts; codes below it index tiles directly and codes at or above
        // draw mirrored. With counts 20, 30, 10 and 0 this is 60, and code 65 draws tile 5
        // mirrored.
        spriteTileStart = (byte)(config[0]+
                                config[1]+
                                config[2]+
                                config[3]);
        
        // Tiles already loaded are kept for stage 2 rounds other than 1.
        if ((GameMain.stage!=2) || (GameMain.stage==2 && GameMain.round==1) || tiles==null)
        {
            tiles=null; System.gc();
            tiles = new Image[spriteTileStart];
            int imgPtr=0;
            // Row index into the tables below, with four rounds per stage. For example, stage 2
            // round 3 gives row 6.
            int levelIndex = GameMain.round-1 + (GameMain.stage-1)*4;
            for (int i=0; i<4; i++)
            {
                if (tileNames[i].compareTo("null")!=0)
                {
                    // The byte count comes from the table, so readFully reads exactly that many
                    // bytes of the PNG.
                    byte[] sheetData = new byte[tileDataSizes[levelIndex][i]];
                    InputStream sheetStream = getClass().getResourceAsStream(
                        new StringBuffer().append("/").append(tileNames[i]).append(".png")
                        .toString());
                    DataInputStream sheetInput = new DataInputStream(sheetStream);
                    sheetInput.readFully(sheetData);
                    sheetInput.close();
                    if (tilePaletteNames[levelIndex][i]!=null)
                    {
                    // replace the PNG palette with the one from the palette file
                    byte[] palette = new byte[780];
                    sheetStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(tilePaletteNames[levelIndex][i]).toString());
                    sheetInput = new DataInputStream(sheetStream);
                    sheetInput.readFully(palette);
                    sheetInput.close();

                    // The 780 palette bytes overwrite sheetData from offset 33, so the palette
                    // file must fit that position of the PNG.
                    System.arraycopy(palette, 0, sheetData, 33, palette.length);
                    }
                    Image sheet = Image.createImage(sheetData, 0, sheetData.length);
                    int imgCount=0;
                    for (int yy=0; yy<sheet.getHeight()/16; yy++)
                    {
                        for (int x=0; x<sheet.getWidth()/16; x++)
                        {
                            // -1 takes every cell; otherwise only the first N cells in row order
                            // are taken. A limit of 17 on a sheet four cells wide takes four full
                            // rows and one cell.
                            if (tileFrameLimits[levelIndex][i]==-1 || imgCount++<tileFrameLimits[levelIndex][i])
                            {
                                // Cells are always cut at 16 by 16 pixels, independent of
                                // tileSize.
                                tiles[imgPtr] = Image.createImage(16, 16);
                                tiles[imgPtr++].getGraphics().drawImage(sheet, (-x)*16, (-yy)*16, 0);
                                
                            }
                        }
                    }
                    System.gc();
                }
            }
        }
        System.gc();
        }
        catch (IOException e)
        {

        }
    if (GameMain.stage==1)
    {
        if (GameMain.stage==1 && animStrip==null)
        {
            try
            {
            animStrip = Image.createImage("/mar_anim.png");
            }
            catch (Exception e) { }
        }
        
    if (parallaxLayers==null)
    {
    // Layer 0 is four by four tiles and layers 1 and 2 one row of four, each 64 pixels wide.
    parallaxLayers = new Image[5];
    layerScroll = new int[4];
    parallaxLayers[0] = Image.createImage(64, 64);
    parallaxLayers[1] = Image.createImage(64, 16);
    parallaxLayers[2] = Image.createImage(64, 16);
    }

    // Every stage 1 construction redraws the layers from map rows 0-3, row 4 and row 5, columns
    // 0-3, using the tile codes as indices.
    Graphics gfx = parallaxLayers[0].getGraphics();
    int celly=0;
    for (int yy=0; yy<4; yy++)
    {
        int cellx=0;
        for (int xx=0; xx<4; xx++)
        {
            gfx.drawImage(tiles[mapTiles[yy][xx]], cellx, celly, 0);
            cellx+=16;
        }
        celly+=16;
    }
    int sx=0;
    gfx = parallaxLayers[1].getGraphics();
    for (int xx=0; xx<4; xx++)
    {
        gfx.drawImage(tiles[mapTiles[4][xx]], sx, 0, 0);
        sx+=16;
    }
    sx=0;
    gfx = parallaxLayers[2].getGraphics();
    for (int xx=0; xx<4; xx++)
    {
        gfx.drawImage(tiles[mapTiles[5][xx]], sx, 0, 0);
        sx+=16;
    }
    // layers 3 and 4 are mirrored copies of layers 1 and 2
    for (int i=3; i<5; i++)
    {
        if (parallaxLayers[i]==null)
        {
            // Created only once, with the size of the layer it mirrors.
            parallaxLayers[i] = Image.createImage(parallaxLayers[i-2].getWidth(), parallaxLayers[i-2].getHeight());
        }
        gfx = parallaxLayers[i].getGraphics();
        gfx.drawRegion(parallaxLayers[i-2], 0, 0, parallaxLayers[i-2].getWidth(),
                parallaxLayers[i-2].getHeight(), transform, 0, 0, 0);
    }
    }
}
static Image[] parallaxLayers;
static Image animStrip;
static int[] layerScroll;

/**
 * Turns an overlay code into item spawns one tile below y: 5 and 6 give items 1 and 2, 7 gives 6,
 * 8 gives 7, 9 and up give code + 1, and 16 gives item 17 twice with last arguments 0 and 2. Codes
 * 1-4 spawn nothing here.
 */
private static void spawnOverlayItem(int x, int y, int code)
{
    switch(code)
    {
        case 1:
        case 2:
        case 3:
        case 4:
            break;
            
        case 5:
        case 6:
            game.spawnItem(1+(code-5), x, y+16, 0);
            break;
            
        case 7:
            game.spawnItem(6, x, y+16, 0);
            break;
            
        case 8:
            game.spawnItem(7, x, y+16, 0);
            break;
            
        default:
        if (code!=16)
        {
            game.spawnItem(10+(code-9), x, y+16, (code!=16)?0:1);
            break;
        }
        game.spawnItem(10+(code-9), x, y+16, 0);
        game.spawnItem(10+(code-9), x, y+16, 2);
    }
    return;
}

/**
 * With restart, draws columns 0 to screenWidth-1 of every row and spawns their overlays; otherwise
 * draws only column screenWidth + scrollColumn at rightEdgeX. Both record the last drawn column in
 * column.
 */
public final void renderBuffer(boolean restart)
{
    int y=0;
    bufferGraphics = buffer.getGraphics();
    if(restart)
        for(int irw = 0; irw < rowCount; irw++)
        {
            // Clearing the cache makes the next incremental column draw every row.
            rowCache[irw] = (byte)0xFF;
            int irc = 0;
            for(int icl = 0; icl < screenWidth; icl++)
            {
                
                if (mapTiles[irw][icl] < spriteTileStart)
                bufferGraphics.drawImage(tiles[mapTiles[irw][icl]],
                                                        irc, y, 0);
                
                if (mapTiles[irw][icl] >= spriteTileStart)
                bufferGraphics.drawRegion(tiles[mapTiles[irw][icl]-spriteTileStart],
                            0, 0, 16, 16, transform, irc, y, 0);

                byte b;
                // The five overlay rows align with the map's bottom five rows: with mapHeight 12,
                // map rows 7-11 use overlay rows 0-4.
                if (irw>=mapHeight-5 && (b=overlays[irw-(mapHeight-5)][icl])!=0)
                {
                    // Codes 1-4 become map objects 0-3; they still pass to spawnOverlayItem, which
                    // ignores them.
                    if (b<=4)
                    {
                        game.spawnMapObject((byte)(b-1), irc+8, y);
                    }
                    spawnOverlayItem(irc+8, y, b);
                }
                irc += tileSize;
            }
            y += tileSize;
        }
        
        
        if(!restart)
        for(int irw = 0; irw < rowCount; irw++)
        {
            byte z;
            // After scroll shifts the buffer left, rightEdgeX still holds the previous column's
            // tiles, so an unchanged code needs no drawing.
            if((z=mapTiles[irw][screenWidth + scrollColumn]) !=
                                rowCache[irw])
            {
                // On stage 1, rows 0-4 of unmirrored tiles are left to the parallax layers.
                if (z<spriteTileStart && (GameMain.stage!=1 || irw>4))
                bufferGraphics.drawImage(tiles[z],
                                                rightEdgeX, y, 0);
                if (z>=spriteTileStart)
                bufferGraphics.drawRegion(tiles[z-spriteTileStart], 0, 0, 16, 16, transform,
                                                rightEdgeX, y, 0);
                // The cache is updated even when stage 1 skips drawing a row behind the parallax
                // layers.
                rowCache[irw] = z;

            }
            byte b;
            if (irw>=mapHeight-5 && (b=overlays[irw-(mapHeight-5)][screenWidth + scrollColumn])!=0)
            {
                if (b<=4)
                {
                    game.spawnMapObject((byte)(b-1), rightEdgeX+8, y);
                    // Resets the cache mid-column: later rows of this column are redrawn now, and
                    // rows up to this one at the next column.
                    System.arraycopy(rowBuffer, 0, rowCache, 0, rowCount);
                }
                // Items from incremental columns are placed 3 pixels left of those placed by a
                // restart.
                spawnOverlayItem(rightEdgeX+8-3, y, b);
            }
            
            y += tileSize;
        }
        column = screenWidth + scrollColumn;
}
public final void paint(Graphics g)
{int cx,cy,cxw,cyh;
// shake shifts the whole map vertically.
g.drawImage(buffer, -pixelOffset, shake, 0);
if (GameMain.stage==1) 
{
cx=g.getClipX(); cy=g.getClipY(); cxw=g.getClipWidth(); cyh=g.getClipHeight();
for (int i=0; i<4; i++)
{

    // Four 64-pixel copies cover 256 pixels; shifting each layer offset right by 13 gives whole
    // pixels.
    g.drawImage(parallaxLayers[0], i*parallaxLayers[0].getWidth()-
            (layerScroll[0]>>13), 0, 0);
    // On odd animation frames the mirrored copies in layers 3 and 4 replace layers 1 and 2.
    if ((animFrame&1)==0)
    {
    g.drawImage(parallaxLayers[1], i*parallaxLayers[0].getWidth()-
            (layerScroll[1]>>13), parallaxLayers[0].getHeight(), 0);
    if (GameMain.round!=2) g.drawImage(parallaxLayers[2], i*parallaxLayers[0].getWidth()-
            (layerScroll[2]>>13), parallaxLayers[0].getHeight()+16, 0);
    }
    else
    {
    g.drawImage(parallaxLayers[3], i*parallaxLayers[0].getWidth()-
            (layerScroll[1]>>13), parallaxLayers[0].getHeight(), 0);
    if (GameMain.round!=2) g.drawImage(parallaxLayers[4], i*parallaxLayers[0].getWidth()-
            (layerScroll[2]>>13), parallaxLayers[0].getHeight()+16, 0);
    }
    
    if (GameMain.round==1 && i<3)
    {
    // The clip shows a 16-pixel band, and the strip is raised by animFrame * 16 so only that
    // frame's row shows.
    g.clipRect(i*animStrip.getWidth()-(layerScroll[3]>>13),
            parallaxLayers[0].getHeight()+32, animStrip.getWidth(), 16);
    g.drawImage(animStrip, i*animStrip.getWidth()-(layerScroll[3]>>13),
            (parallaxLayers[0].getHeight()+32)-animFrame*16, 0);
    // Restores the caller's clip for the next copy and the rest of the frame.
    g.setClip(cx, cy, cxw, cyh);
    }
}
animTimer+=GameCanvas.frameTime;
// Every 500 units of accumulated frame time advance the frame through 0-3; the excess is
// discarded.
if (animTimer>=500)
{
    animFrame++;
    if (animFrame>3) animFrame=0;
    animTimer=0;
}
}
}


/**
 * Shared result buffer: each toCell call overwrites it, so callers must read it first.
 */
private  int[] cellIndex = new int[2];

private  int[] toCell(int x, int y) {
    // Screen x becomes map column by adding the total scroll: x 10 with scrollPos 90 and 16-pixel
    // tiles gives column 6.
    cellIndex[0] = (x+scrollPos)/tileSize; cellIndex[1] =
            y/tileSize;
    return cellIndex;
}



/**
 * Returns the overlay code at a screen point and clears it, so each overlay is taken once; the
 * point must lie in the map's bottom five rows.
 */
public final int takeOverlay(int x, int y)
{
    int[] cell = toCell(x,y);
    if (overlays[cell[1]-(mapHeight-5)][cell[0]]!=0)
    {
        byte code = overlays[cell[1]-(mapHeight-5)][cell[0]];
        overlays[cell[1]-(mapHeight-5)][cell[0]]=0;
        return code;
    }
    return 0;
}

public final void scroll(int amount)
{
    finished=false;
    pixelOffset += amount;
    // Once the last map column is drawn and a whole tile has scrolled past, scrolling stops with
    // finished set and scrollPos unchanged.
    if (column==mapWidth-1 && pixelOffset>=tileSize)
    { finished=true; pixelOffset=tileSize; return; }
    scrollPos+=amount;
    if (GameMain.stage==1)
    {
        // layer offsets in 19.13 fixed point
        layerScroll[0]+=(amount<<13)/5;
        // With amount 4, layer 0 moves 6553 units (about 0.8 pixels), layer 1 16384 (2 pixels),
        // layer 2 24576 (3 pixels), or 32768 in round 2.
        layerScroll[1]+=(amount<<13)/2;
        if (GameMain.round!=2) layerScroll[2]+=(amount<<13)-((amount<<13)>>2);
        else layerScroll[2]+=amount<<13;
        layerScroll[3]+=amount<<13;
        if (layerScroll[3]>(animStrip.getWidth()<<13))
            layerScroll[3]-=(animStrip.getWidth()<<13);
        for (int i=0; i<3; i++)
        {
            // 524288 is 64 pixels in this fixed point, the width of one layer copy, so the wrap is
            // seamless.
            if (layerScroll[i]>524288)
                layerScroll[i]-=524288;
        }
    }
    // A large amount can cross several tiles, each shifting the buffer and drawing one column;
    // renderBuffer runs before scrollColumn is incremented so it draws the new column.
    while (pixelOffset >= tileSize)
    {
        buffer.getGraphics().drawImage(buffer, -(tileSize), 0, 0);
        renderBuffer(false);
        scrollColumn++; pixelOffset -= tileSize;
    }
    
    // Objects are moved even on a scroll that crosses no tile boundary.
    game.scrollObjects(amount);
}
/**
 * Bytes 0x10, 0x02, 0x00, 0x00 give 0x0210 = 528.
 */
private static int readLeInt(DataInputStream in) throws IOException
{
    return (in.readUnsignedByte()<<0) | (in.readUnsignedByte()<<8) |
                (in.readUnsignedByte()<<16) | (in.readUnsignedByte()<<24);
}
/**
 * Rows follow the level index and columns follow sheets. Each entry is the PNG file's byte
 * size.
 */
public final static short[][] tileDataSizes = {
    {1662, 1061, 1139},
    {1662, 1419, 507},
    {1662, 1419, 783, 1021},
    {1662, 1061, 1139},

    {1533, 4950},
    {1419, 4950},
    {1533, 4950},
    {1419, 4950},

    {1309, 2325, 2453},
    {1309, 2325, 2453},
    {1309, 2325, 2453},
    {1309, 2325, 2453}
};
/**
 * A null entry keeps the PNG's own palette; otherwise the named resource replaces it.
 */
public final static String[][] tilePaletteNames ={
    {null, null, null},
    {"redsea.plte", null, null},
    {"darksea.plte", "darkgnd.plte", null, null},
    {null, null, null},

    {null, null, null},
    {"greengnd.plte", "greentown.plte", null},
    {"darkgnd2.plte", null, null},
    {"darkgnd.plte", null, null},
    
    {null, null, null},
    {"yellowgnd3.plte", "yellowdisco.plte", "yellowcrowd.plte"},
    {null, null, "greencrowd.plte"},
    {null, null, null}
};
/**
 * Same rows and columns as tileDataSizes; -1 takes every cell of the sheet.
 */
public final static byte[][] tileFrameLimits = { {17, -1, -1}, {17, -1, -1},
    {17, -1, 9, 13}, {17, -1, -1},

    {-1, 63}, {-1, 63}, {-1, 63}, {-1, 63},

    {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1} };
}
