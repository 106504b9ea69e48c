/*
 * Loads a packed sprite definition from a stream and draws its frames. The stream holds image
 * regions, frames built from tile placements, and animations as lists of frame id and delay pairs.
 * The first byte sets the width of every later value read through readValue. drawFrame blits each
 * tile of a frame with Graphics.drawRegion, and Player steps animations through getFrameTile,
 * partCounts and frameParts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  /**
   * Value width: 1 reads an unsigned byte, 2 a short, 4 an int cut to short.
   */
  byte format = 1; 
  short[][] frameParts;
  short[] partCounts;
  short[] frameDelays; 
  short[] frameBounds;
  byte[][] frameData; 
  byte[] sourceXs; 
  byte[] sourceYs; 
  /**
   * Five values per region; drawFrame uses the first four as x, y, width and height.
   */
  short[] regions;
  private short readValue(DataInputStream dis) throws IOException {
    if(this.format == 1) {
    	return (short)((dis.readByte()) & 0xFF);
    } else if(this.format == 2) {
      return (dis.readShort());
    } else if(this.format == 4) {
      return (short)(dis.readInt());
    }
    // Any other format reads nothing and yields 0.
    return 0;
  }  
  public final void load(DataInputStream dis) throws Exception {    
    this.format = dis.readByte();
    // skipped header value
    readValue(dis);
    // sprite regions as x,y,w,h plus one extra value
    int regionCount = readValue(dis); 
    this.regions = new short[regionCount * 5];  
    for(int i = 0; i < regionCount; i++) {
      this.regions[(5 * i) + 0] = readValue(dis);
      this.regions[(5 * i) + 1] = readValue(dis);
      this.regions[(5 * i) + 2] = readValue(dis);
      this.regions[(5 * i) + 3] = readValue(dis);
      this.regions[(5 * i) + 4] = readValue(dis);
    }// end for
    // sprite frame structure
    int frameCount = readValue(dis); 
    this.frameData = new byte[frameCount][];      
    // Four bytes per frame, read raw and not through readValue.
    this.sourceXs = new byte[frameCount << 2]; 
    this.sourceYs = new byte[frameCount << 2];
    
    for(int i = 0; i < frameCount; i++) { 
      // acquire bounds
      dis.readFully(this.sourceXs, i << 2, 4);
      dis.readFully(this.sourceYs, i << 2, 4);
      // cache data frame 
      int dataSize = readValue(dis); 
      // Each tile entry is 4 bytes: region index, attribute bits, and signed x and y offsets.
      this.frameData[i] = new byte[dataSize << 2];
      dis.readFully(this.frameData[i], 0, this.frameData[i].length);
    }// end for 
    // sprite animation bounds and tile arrangements 
    int animationCount = readValue(dis);
    this.partCounts = new short[animationCount]; 
    this.frameParts = new short[animationCount][];  
    this.frameDelays = new short[animationCount]; 
    this.frameBounds = new short[animationCount << 2];
    
    for(int i = 0; i < animationCount; i++) {
      int referencedFrames = readValue(dis);
      this.partCounts[i] = (short)referencedFrames; 
      // Holds frame id and tick delay pairs, so frame j sits at [2j] and its delay at [2j + 1].
      this.frameParts[i] = new short[referencedFrames * 2];       
      for(int j = 0; j < referencedFrames; j++) {
        // cache frame ids
        this.frameParts[i][j << 1] = readValue(dis);
        // cache frame tick delay
        this.frameParts[i][(j << 1) + 1] = readValue(dis);
      }// end for
      // cache frame timing 
      this.frameDelays[i] = readValue(dis); 
      // cache four bound values
      for(int j = 0; j < 4; j++) 
        this.frameBounds[(i << 2) + j] = readValue(dis);      
    }// end for   
    dis.close();
  }// end load()  
  /**
   * Returns -1 for an out-of-range animation or frame. The & 0xFF keeps only the low 8 bits of the
   * id.
   */
  public final int getFrameTile(int partId, int frameId) {
    if((partId < 0) || (partId >= this.partCounts.length)) {
      return -1;
    }
    if((frameId < 0) || (frameId >= this.partCounts[partId])) {
      return -1;
    }
    return ((this.frameParts[partId][(frameId << 1)]) & 0xFF);
  }  
  public final void drawFrame(Graphics g, Image image, int x, int y, 
  boolean flipX, boolean flipY, int aFrame) {
  	int dataEnd = (this.frameData[aFrame]).length; 
  	
    for(int i = 0; i < dataEnd; i += 4) {
      // requested region index
      int referenceID = ((this.frameData[aFrame][i]) & 0xFF) * 5;
      int rawAttribute = (this.frameData[aFrame][i + 1]) & 0xFF;

      // tile region bounds
      short tileX = this.regions[referenceID + 0];
      short tileY = this.regions[referenceID + 1];
      short tileWidth = this.regions[referenceID + 2];
      short tileHeight = this.regions[referenceID + 3];
      // tile operation identifiers
      boolean tileFlipX = flipX ^ ((rawAttribute & 0x01) != 0);
      boolean tileFlipY = flipY ^ ((rawAttribute & 0x02) != 0);
      boolean flipSwitch = ((rawAttribute & 0x04) != 0);
      
      int tileBaseX = x + this.frameData[aFrame][i + 2];
      int tileBaseY = y + this.frameData[aFrame][i + 3];
      short drawWidth = (flipSwitch ? tileHeight : tileWidth);
      short drawHeight = (flipSwitch ? tileWidth : tileHeight);
      // adjust the draw x,y cursor based on tile flip state
      int flipXOffset = ((tileFlipX ^ (flipSwitch)) ? (drawWidth) : 0);
      int adjustedX = tileBaseX - flipXOffset; 
      int flipYOffset = (tileFlipY ? (drawHeight) : 0);
      int adjustedY = tileBaseY - flipYOffset;      
      // apply the requested flip operation
      int drawingFlip = transformIndex(tileFlipX, tileFlipY, flipSwitch);  

    // draw the tile region
    g.drawRegion(image, tileX, tileY, tileWidth, tileHeight, 
      drawingFlip, adjustedX, adjustedY, Graphics.TOP | Graphics.LEFT);
    } // end for each tile 
  }// end drawFrame()  
  /**
   * Gives the javax.microedition.lcdui.game.Sprite transform codes: an X flip alone is 2
   * (TRANS_MIRROR), both flips 3 (TRANS_ROT180), and a swap with no flips 5 (TRANS_ROT90).
   */
  private static int transformIndex(boolean isOpX, boolean isOpY, boolean isOpRotate) {
    if (isOpRotate) {
      return 4 + (isOpX ? 0 : 1) + (isOpY ? 2 : 0);
    }// end if
    else {
      return (isOpX ? 2 : 0) + (isOpY ? 1 : 0);
    }// end else    
  }// end transformIndex()   
} // end class
