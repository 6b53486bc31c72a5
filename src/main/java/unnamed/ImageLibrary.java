package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each image slot uses four shorts in m_imageCache: x offset, y offset, width and height. Slot i
 * begins at i << 2, so slot 3 uses entries 12 to 15.
 */
public final class ImageLibrary
{
    private Image m_imageTable[];
    private short m_imageCache[];
    private int m_libSize;
    public ImageLibrary(int size)
    {
        m_libSize = size;
        m_imageTable = new Image[m_libSize];
        m_imageCache = new short[m_libSize << 2];
    }
    
    /* Load an image into the librarry at given index*/
    public final void loadImage(String filename, int index)
    {
        // Only the upper bound is checked; a negative index fails when the array is accessed.
        if(index >= m_libSize)
        {
            throw new ArrayIndexOutOfBoundsException("Index " + index + " is too large for image library");
        }
        
        //Load image		 
        Image img = null;
        try
        {
           img = Image.createImage(filename); 
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error loading image" + filename);
        }
        //Set image index to loaded image
        m_imageTable[index] = img;
        
        //Set image data, x offset, y offset, width, height
        index = index << 2;
        m_imageCache[index++] = 0;
        m_imageCache[index++] = 0;
        m_imageCache[index++] = (short) img.getWidth();
        m_imageCache[index++] = (short) img.getHeight();
    }
    
    /*
     * Load an image into the library and split it into a strip
     * The X positions of each section are auto calculated
     */
    public final void loadStrip(String filename, int indexfrom, int length)
    {
        if(indexfrom + length > m_libSize)
        {
            throw new ArrayIndexOutOfBoundsException("Index or size is too large for image library");
        }
        
        Image img = null;
        try
        {
           img = Image.createImage(filename); 
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error loading image" + filename);
        }
        int sh = img.getHeight();
        int sw = img.getWidth();
        // Integer division leaves any remainder pixels unused. A 100-pixel-wide image split into 3
        // gives cells 33 pixels wide at x = 0, 33 and 66.
        int imgw = sw / length; //Divide the width by the number of pieces it is to have our size
        
        int x = 0;
        int jIndex = indexfrom << 2;
       
        //Loop through every cell
        for(int i = 0; i < length; i++)
        {
            // Every cell shares the same Image; cells differ only in their cached x offset.
            m_imageTable[indexfrom + i] = img;
            
            m_imageCache[jIndex++] = (short) x;
            m_imageCache[jIndex++] = 0;
            m_imageCache[jIndex++] = (short) imgw;
            m_imageCache[jIndex++] = (short) sh;
            
            x += imgw;
        }
        
        System.gc();
    }
    
	/* Unload an image from the library by given index*/
    public final void unloadImage(int index)
    {
        // Only the image is dropped; the cached size stays, so getImageWidth and getImageHeight
        // still return the old values.
        m_imageTable[index] = null;
        System.gc();
    }
    
    /* Draw the given image with at the given x/y coords*/
    public final void drawImage(Graphics g, int imageindex, int x, int y)
    {
        if(m_imageTable[imageindex] == null)
        {
            throw new NullPointerException("No image at " + imageindex);
        }
        
        int j = imageindex << 2;
        short offsetX = m_imageCache[j++]; //The x offset
        short offsetY = m_imageCache[j++]; //The y offset
        
        //Set clip for graphics object
        g.setClip(x, y, m_imageCache[j++], m_imageCache[j]);
        g.drawImage(m_imageTable[imageindex], x - offsetX, y - offsetY, 0);
    }
    
    /* Draw the image at the specific x/y coords within the current clip*/
    public final void drawImageClipped(Graphics g, int imageindex, int x, int y)
    {
        if(m_imageTable[imageindex] == null)
        {
            throw new NullPointerException("No image at " + imageindex);
        }
        int j = imageindex << 2;
        
        short offsetX = m_imageCache[j++]; //The x offset
        short offsetY = m_imageCache[j++]; //The y offset
        
        // clipRect intersects with the caller's existing clip instead of replacing it.
        g.clipRect(x, y, m_imageCache[j++], m_imageCache[j]);
        
        //Draw the image
        g.drawImage(m_imageTable[imageindex], x - offsetX, y - offsetY, 0);
    }
	
	
    /* Get the image width from the cache*/
    public final int getImageWidth(int index)
    {
        return m_imageCache[(index << 2) + 2];
    }
	
	/* Get the image height from the cache*/
    public final int getImageHeight(int index)
    {
        return m_imageCache[(index << 2) + 3];
    }
}
