import processing.core.PApplet;
import processing.core.PFont;
import processing.serial.Serial;

public class ArduChart1 extends PApplet {

  Serial myPort;   
  int value;    // newest Y value
  int prevValue;  // preivous 1 Y value
  int prevValue2; // previous 2 Y value
  int prevValue3; // previous 3 Y value
  
  int r;
  int xpos;
  int screen_height;
  int screen_width;
  
  
  // Font
  PFont font;   
   

  // Setting File Data
  String[] lines;

  // Calc interval
  long now;
  long lastBeatTime;
  
  // Display
  long second;
  long lastSecond;
  
  // Data
  int IBI;
  int PVA;
  float HR; 
  String Data[];
  int dcnt=0;

  public void setup() 
  { 
  
    // Setting File open - port and window size
    lines=loadStrings("settings.txt");
    
    // The port used by the sensor data
    myPort = new Serial(this, lines[0], 9600);     
    
    screen_width=PApplet.parseInt(lines[1]);
    screen_height=PApplet.parseInt(lines[2]);
    
    size(screen_width, screen_height);
    
    xpos = 0;

    font=loadFont("AgencyFB-Reg-24.vlw");
    
    
    redraw();
    
    
    now=0L;
    lastBeatTime=0L;
    
    
    Data=new String[3600];
    
  }
  
  public synchronized void draw()
  {
  
 
    // second
    second=millis()/1000;
    if(second!=lastSecond)
    {
      
       
       // The array doubles before it fills, so the marker always has a slot.
       if(dcnt+1==Data.length) Data=expand(Data);
       Data[dcnt]=HR+","+PVA;   
       lastSecond=second;
       dcnt++;
       
       // second text display
       stroke(255, 255, 255);
       fill(255, 255, 255); 
       rect(0,60,100,30);
       textFont(font, 24);                  // Specify font to be used
       fill(0, 102, 153);                   // Specify font color 
       text(dcnt, 10, 90);                  // Display Text
       stroke(255, 100, 100); 
       
       // Every tenth second a marker goes into the next slot and the whole array is written. The
       // next second then overwrites that marker.
       if(dcnt%10==0)
       {
       
          Data[dcnt]=" , ";
          saveStrings("result.csv", Data);
          
       }
    }
    
  }
  
  public void redraw() {
    background(255);  
    stroke(255, 100, 100); 
    textFont(font, 24);                  // Specify font to be used
    fill(0, 102, 153);                   // Specify font color 
    text("ArduChart", 10, 30);             // Display Text
    text( lines[0], 10, 60);                 // Display COM port name
    
  }
  
  
  
  public synchronized void serialEvent(Serial p) 
  { 
    // Two bytes must be waiting, since each sample arrives high byte first.
    if (myPort.available()>1)
    {
    
      prevValue3=prevValue2;
      prevValue2=prevValue;
      prevValue=value;
  
      // high byte and low byte form the new Y value
      // For example, bytes 2 and 10 give 2*256+10 = 522.
      value = 256*myPort.read() + myPort.read();
      
       
      // Screen y grows downward, so values are subtracted from the height.
      line(xpos - 1, screen_height-prevValue, xpos, screen_height-value);
      xpos++;
      
     
      // A beat is marked when the value falls after the previous step rose or held level, so
      // prevValue is a local peak.
      if(((value - prevValue)  < 0) && (( prevValue-prevValue2 ) >= 0))
      {

        // The old beat time is kept before reading millis, so IBI is the gap between two
        // consecutive peaks.
        lastBeatTime=now;
        
        now = millis();
        IBI=(int)(now-lastBeatTime);
              
        // Integer division gives whole beats per minute, e.g. 60000/700 = 85. Peaks in the
        // same millisecond count as 1 ms apart.
        HR=60000/max(IBI,1);
        PVA=value;

        textFont(font, 12);              // Specify font to be used
        fill(255, 0, 0);                 // Specify font color 
        text((int)HR, xpos-1, screen_height-prevValue);

        fill(0, 255, 0);                 // Specify font color 
        text(PVA, xpos-1, screen_height-prevValue-15);
      }
      

  // at the edge of the screen, go back to the beginning:
      
      if (xpos > screen_width) {
        xpos = 0;
        redraw();
      }
    }
  }
  
  static public void main(String args[]) {
    String[] appletArgs = new String[] { "ArduChart1" };
    if (args != null) {
      PApplet.main(concat(appletArgs, args));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
