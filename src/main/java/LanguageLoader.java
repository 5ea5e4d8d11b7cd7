/*
 * Reads the game's 155 text strings in file order from a resource file into Tennis.strings, using
 * DataInputStream.readUTF for each. On small devices each string is copied into a char array, the
 * single character inside each three-character <x> tag is remapped, and the string is rebuilt
 * before it is stored.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LanguageLoader implements Constants{

    // temp buffer to store the string as a series of chars
    static char [] charBuffer;

    static final void loadLangText(String fileName){
        try{

            InputStream is = Tennis.gameScreen.getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);


            // A file with fewer than 155 strings makes readUTF throw, which lands in the catch
            // with the earlier entries already stored.
            for(int i = 0;i<155;++i){
                if(Tennis.isSmallDevice==false){
                    Tennis.strings[i] = dis.readUTF();
                }else{
                    String temp = dis.readUTF();

                    // convert to chars
                    charBuffer = new char [temp.length()]; 

                    for(int j = 0;j<charBuffer.length;++j){
                        charBuffer[j] = temp.charAt(j);       
                    }

                    // now replace the character inside each <x> tag
                    for(int j = 0;j<charBuffer.length-2;++j){
                        // Stopping at length-2 keeps j+2 inside the array, and strings shorter
                        // than three chars skip the loop. The mapping is 2 to 1, 8 to 3, 4 to 2, 6
                        // to * and 5 to #, so "<5>" becomes "<#>".
                        if(charBuffer[j]=='<'&&charBuffer[j+2]=='>'){

                            if(charBuffer[j+1]=='2'){
                                if(Tennis.isSmallDevice==true){
                                    charBuffer[j+1] = '1';
                                }

                            }else if(charBuffer[j+1]=='8'){
                                if(Tennis.isSmallDevice==true){
                                    charBuffer[j+1] = '3';
                                }

                            }else if(charBuffer[j+1]=='4'){
                                if(Tennis.isSmallDevice==true){
                                    charBuffer[j+1] = '2';
                                }

                            }else if(charBuffer[j+1]=='6'){
                                if(Tennis.isSmallDevice==true){
                                    charBuffer[j+1] = '*';
                                }
                            }else if(charBuffer[j+1]=='5'){
                                if(Tennis.isSmallDevice==true){
                                    charBuffer[j+1] = '#';
                                }
                            }

                        }

                    }



                    // build string
                    Tennis.strings[i] = "";

                    for(int j =0;j<charBuffer.length;++j){
                        Tennis.strings[i] = new StringBuffer().append(Tennis.strings[i]).append(charBuffer[j]).toString();
                    }


                    charBuffer = null;
                }

            }



            is.close();

            charBuffer = null;

        }catch(Exception e){
            // A failure, including a missing resource, is only logged; the stream is not closed on
            // this path and any unread strings keep their previous values.
            System.out.println(new StringBuffer().append("**ERROR** - LoadLangText ").append(fileName).append(" : ").append(e).toString());
        }
    }
}
