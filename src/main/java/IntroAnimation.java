import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro screen drawn on a 176x208 scratch buffer, with 88 and 104 as the centre point.
 */
public final class IntroAnimation implements Constants{

    private static Image backdrop,
                     slide;

    private static int slideOffset = 0;

    /**
     * Restores slideOffset to 176 on every call, but each image loads only when its field is still
     * null.
     */
    static final void loadImages(){
        slideOffset = 176;
        if(backdrop==null)backdrop= ImageLoader.loadImage("mf0");
        if(slide ==null)slide      =           ImageLoader.loadImage("mf1");
    }

    /**
     * Called with animReturn false to update slideOffset only, then with animReturn true to draw
     * the frame.
     */
    static final void animateFrame(boolean drawMenuLater,boolean animReturn,long timer){

        if(animReturn==false){
            // only advance the slide position, nothing is drawn here
            long time = System.currentTimeMillis() - timer;
            if(drawMenuLater==false){

            	// Jumps straight to the end position, so the slide appears without animating.
            	slideOffset=-88; // slide image halfway off screen

            }else{

            	// Moves one pixel every 8 ms, so after 800 ms the offset is 176-100=76.
            	slideOffset = (int)(176L -   (time>>3)); // slide in from the right

            	// Clamping the offset at -88 means later frames keep drawing the finished layout.
            	if(slideOffset<-88)slideOffset=-88; // stop just off screen.

            }

        }else{

            // slide must already be loaded; a null image throws here.
            final int imageHeight       = slide.getHeight(),         // slide height
                      bandHeight        = 35,
                      lineHeight        = imageHeight-bandHeight, // height of the vertical lines below the band

                      slideLeft         = 88 -  (slide.getWidth()>>1),
                      slideRight        = slideLeft + slide.getWidth()-10;

            GameScreen.scratch.setColor(0);
            GameScreen.scratch.fillRect(0, 0, 176, 208);

            // backdrop
            GameScreen.scratch.drawImage(backdrop,88, 104, Graphics.HCENTER|Graphics.VCENTER);

            // set slide clip rect (a 35 pixel high band starting at y 87)
            GameScreen.scratch.setClip(0, 87, 176, bandHeight);

            // While the piece is still sliding in, only the band right of it shows the slide, with
            // the moving 40 pixel piece drawn over it.
            if(slideOffset>=slideLeft){

            	// part of the band right of the sliding piece
            	GameScreen.scratch.clipRect(slideOffset+38, 87, slideRight-(slideOffset+38), bandHeight);

            	// The image is centred on x 88.
            	GameScreen.scratch.drawImage(slide,88, 87, Graphics.TOP|Graphics.HCENTER);

            	// reset clipping rect
            	GameScreen.scratch.setClip(0, 87, 176, bandHeight);

            	// the 40 pixel wide sliding piece
            	GameScreen.scratch.clipRect(slideOffset,87, 40,bandHeight);
            	// slideOffset is the left edge of the piece.
            	GameScreen.scratch.drawImage(slide,slideOffset, 87, Graphics.TOP|Graphics.LEFT);
            }else{

                GameScreen.scratch.drawImage(slide,88, 87, Graphics.TOP|Graphics.HCENTER);

            	GameScreen.scratch.clipRect(0, 87, 176, bandHeight);
            	GameScreen.scratch.drawImage(slide,slideLeft, 87, Graphics.TOP|Graphics.LEFT);

            	// Line spacing grows with slideLeft-slideOffset; when slideOffset is 10 below
            	// slideLeft, the lines sit at x 77 and 98.
            	if(lineHeight!=0){
            		// two white vertical lines moving apart below the band
            		GameScreen.scratch.setColor(0xFFFFFF);
            		GameScreen.scratch.setClip(88-(slideLeft-slideOffset)-1, 87+bandHeight, ((slideLeft-slideOffset)<<1)+2, lineHeight-0);
            		GameScreen.scratch.fillRect(88-(slideLeft-slideOffset)-1, 87+bandHeight, 1, lineHeight);
            		GameScreen.scratch.fillRect(88+(slideLeft-slideOffset), 87+bandHeight, 1, lineHeight);

            		GameScreen.scratch.drawImage(slide,88, 87, Graphics.TOP|Graphics.HCENTER);
            	}

            }

        }
    }

    /**
     * Draws nothing unless newMenu is true, so a false call leaves the previous frame in the
     * buffer.
     */
    static final void drawMenuFrame(boolean newMenu){
        if(newMenu==true){
            final int imageHeight       = slide.getHeight(),         // slide height
                      topImageLoc       = 104 -  (imageHeight>>1);

            GameScreen.scratch.setColor(0);
            GameScreen.scratch.fillRect(0, 0, 176, 208);

            // backdrop
            GameScreen.scratch.drawImage(backdrop,88, 104, Graphics.HCENTER|Graphics.VCENTER);

            // set slide clip rect
            GameScreen.scratch.setClip(0, topImageLoc, 176, imageHeight-10-0+1);
            // The clip is one pixel short of 10 below the image bottom, so that part of the slide
            // is not shown.
            GameScreen.scratch.drawImage(slide,88, topImageLoc, Graphics.TOP|Graphics.HCENTER);


            GameScreen.scratch.setColor(0xFFFFFF);
            // The clip is reset to full screen so the text at y 21 and y 187 is not clipped.
            GameScreen.scratch.setClip(0, 0, 176, 208);

            // draw the text
            GameScreen.scratch.drawString(Tennis.strings[111], 88, 187, Graphics.BOTTOM|Graphics.HCENTER);

            GameScreen.scratch.drawString(Tennis.strings[110], 88, 21, Graphics.TOP|Graphics.HCENTER);

        }
    }


}
