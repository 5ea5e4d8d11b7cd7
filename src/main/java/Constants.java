/**
 * Holds a shared three-element array of zeros for implementing classes.
 */
interface Constants{

    public static final int[] emptyTriplet = {0,0,0};  

}
