/*
 * Loads the game's PNG images from the application's resources into a fixed 52-slot array, one
 * image per call, so loading can be spread over many frames. loadNextImage walks imageNames in
 * order and passes each name to loadImage. It stores the result at the same index, so names and
 * slots stay aligned. loadIndex and loadingDone carry progress between calls.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader implements Constants{
    /**
     * Indexed in step with imageNames; a slot stays null until it is reached, or for good if its
     * file failed to load.
     */
    static Image[] images = new Image[52];

    static int loadIndex = 0;

    /**
     * Set true by the 53rd call to loadNextImage, the one after the last image; later calls do
     * nothing.
     */
    static boolean loadingDone = false;

    /**
     * Order fixes each image's slot in images, so inserting or removing a name shifts every later
     * slot; the 52 names match the array size and the bound in loadNextImage.
     */
    static final String[] imageNames = {
                                   "pre_game",
                                   "mid_game",
                                   "post_game",
                                   "character_strip",
                                   "cup_strip",
                                   "court_strip",
                                   "locked",
                                   "balllogo",
                                   "aftertouch",
                                   "score_board",
                                   "court_grass",  // court surfaces
                                   "court_clay",
                                   "court_hard",
                                   "crowd1",
                                   "dust1",
                                   "net",
                                   "tennis_machine",
                                   "1b_ready",         // player 1 sequence
                                   "1b_serveshuffle",
                                   "1b_servewalkright",
                                   "1b_servewalkleft",
                                   "1b_serve",
                                   "1b_forehand",
                                   "1b_backhand",
                                   "1b_smashforehand",
                                   "1b_smashbackhand",
                                   "1b_lungeforehand",
                                   "1b_lungebackhand",
                                   "2t_ready",         //player 2
                                   "2t_serveshuffle",
                                   "2t_servewalkright",
                                   "2t_servewalkleft",
                                   "2t_serve",
                                   "2t_forehand",
                                   "2t_backhand",
                                   "2t_smashforehand",
                                   "2t_smashbackhand",
                                   "2t_lungeforehand",
                                   "2t_lungebackhand",
                                   "2b_ready",
                                   "2b_serveshuffle",
                                   "2b_servewalkright",
                                   "2b_servewalkleft",
                                   "2b_serve",
                                   "2b_forehand",
                                   "2b_backhand",
                                   "2b_smashforehand",
                                   "2b_smashbackhand",
                                   "2b_lungeforehand",
                                   "2b_lungebackhand",
                                   "lobsmash",
                                    "dither2",
                                      };

    /**
     * Builds an absolute resource path, so "net" becomes "/net.png", and returns null instead of
     * throwing when creation fails, so callers must check for null.
     */
    static final Image loadImage(String name){

        System.out.println(new StringBuffer().append("loading ").append(name).toString());
        Image temp;
        try{

            temp = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());

        }catch(Exception e){
            temp = null;
            System.out.println(new StringBuffer().append("Failed to load LOADPNG - ").append(name).append(".png: ").append(e.toString()).toString());
        }
        return temp;
    }

    // loads one image per call until all are loaded
    static final void loadNextImage(){
        if(loadingDone==false){
         // The call that finds the index at 52 loads nothing and only marks completion.
         if(loadIndex<52){
            images[loadIndex] = loadImage(imageNames[loadIndex]);               
            loadIndex++;
            loadingDone = false;
        }else{
            loadingDone = true;
            System.out.println("END");
        }
        }

    }

    /**
     * Drops every reference but leaves loadIndex and loadingDone unchanged, so loadNextImage will
     * not refill the slots afterwards.
     */
    static final void clearImages(){
        for(int i = 0;i<images.length;++i){
        	images[i]=null;
        }
    }

}
