/*
 * Runs a mouse-driven particle fountain: while the button is held, up to ten inactive particles
 * per step appear around the pointer with random speed, brightness and flicker rate, then fall
 * under gravity with damping and fade. start() launches a thread that creates the off-screen
 * buffer, advances the physics about every 20 ms and requests repaints. paint() draws the shared
 * arrays into that buffer and copies it to the screen. The two listener classes only write mouseX,
 * mouseY and mousePressed, which the thread and paint() read.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;

public class Maus extends Applet implements Runnable{
	
	Thread Faden;
	Image offscreenImage;
	Graphics offscreenGraphics;	
	int AppletW,AppletH, BildW, BildH;
	
	/**
	 * busy keeps the run loop going and stop() clears it; ready stays false until run() has made
	 * the buffer, so an earlier paint() draws nothing.
	 */
	boolean
		
		busy=true, 
		ready=false,
		mousePressed=false;
	
	/**
	 * Slots are reused, so at most nPartikel particles exist at once; type 0 draws a plus sparkle,
	 * any other value a diagonal cross.
	 */
	int 	
				
		mouseX=0, mouseY=0,
		
		
		
	nPartikel=1500, type[];

	
	double
		
	t=0,
	dT=0.05,
	
	x[],
	y[],
	vX[],
	vY[],
	PMax[],
	PMin[],
	P[],
	w[];
	
	boolean active[];

    /**
     * Sizes every per-particle array to nPartikel and marks all slots inactive, so spawning starts
     * filling from slot 0.
     */
    public void init(){
    	AppletW= size().width;
        AppletH= size().height ;

        //partikel:
        x=new double[nPartikel]; y=new double[nPartikel];
        vX=new double[nPartikel]; vY=new double[nPartikel];
        PMax=new double[nPartikel]; PMin=new double[nPartikel]; P=new double[nPartikel];
        w=new double[nPartikel];

        active=new boolean[nPartikel]; type=new int[nPartikel];
        
        for(int i=0; i<nPartikel; i++){
        	active[i]=false; //niemand zu Beginn aktiv
        };
                
        addMouseListener(new MouseEventHandler(this));
		addMouseMotionListener(new MouseMotionEventHandler(this));  		
         
    }; 
        

    public void start(){  

    	if(Faden==null){
    		busy=true;
    		Faden = new Thread(this);
    		Faden.start();
    	};

    }; 
    

    /**
     * Clearing Faden lets a later start() create a fresh thread.
     */
    public void stop(){
    	if(Faden!=null){    		
    		Faden.stop();
    		Faden=null;
    		busy=false;
    	};
    }; 
        

    /**
     * Skips the default background clear, since paint() refills the whole buffer before copying
     * it.
     */
    public void update(Graphics g){
    	paint(g);
    }; 
        

    public void paint(Graphics g){
    	
    	int x_, y_;
    	
    	int r, G, b;
    	
    	
    	if(ready){

    		//Bildschirm loeschen:
    		offscreenGraphics.setColor(Color.black);
    		offscreenGraphics.fillRect(0,0,AppletW, AppletH);
    		
    		for(int i=0; i<nPartikel; i++){

    			// Brightness is the fading power scaled between PMin and PMax by a sine at rate w;
    			// for example P=4, PMin=0.2, PMax=1 gives k between 0.8 and 4.
    			double k=P[i]*(PMin[i]+(PMax[i]-PMin[i])*(0.5+0.5*Math.sin(t*w[i])));  			
    			
    			x_=(int)x[i]; y_=(int)y[i];
    			
    			if(k>1.5){
        			r=(int)(114.75*k); if(r>255) r=255;
        			G=(int)(85.5*k);   if(G>255) G=255;
        			b=(int)(31.5*k);   if(b>255) b=255;

        			offscreenGraphics.setColor(new Color(r,G,b));

        			// Arm length follows brightness, so k=4 gives arms reaching 3 pixels each
        			// side.
        			int l=(int)(k-0.5);

        			if(type[i]==0){

        				offscreenGraphics.drawLine(x_-l, y_, x_+l, y_);
        				offscreenGraphics.drawLine(x_, y_-l, x_, y_+l);

        			}
        			else{

        				
        				offscreenGraphics.drawLine(x_-l, y_-l, x_+l, y_+l);
        				offscreenGraphics.drawLine(x_+l, y_-l, x_-l, y_+l);

        			};

    			};
    			
    			
    			// The loop does not check active, so freed slots are still drawn as a dim pixel.
    			r=(int)(1.0*255*k);  if(r>255) r=255;
    			G=(int)(190.0*k); if(G>255) G=255;
    			b=(int)(70.0*k);if(b>255) b=255;

    			offscreenGraphics.setColor(new Color(r,G,b));

    			offscreenGraphics.drawLine(x_, y_, x_, y_);
            
    		};

    		//Hinweis und Link ins Bild malen:
		    offscreenGraphics.setColor(new Color(100,100,100));
		    offscreenGraphics.drawString("click and drag your mouse! more applets on", 10, AppletH-25);
		    // Highlights the link text when the pointer is over the bottom strip that run() treats
		    // as a link click.
		    if(mouseY>AppletH-25) offscreenGraphics.setColor(Color.white);
		    offscreenGraphics.drawString("www.applet-gallery.example/demo", 10, AppletH-10);


			g.drawImage(offscreenImage,0,0,this);
    	};
    };
       
       
    public void run(){

    	int n=0;
    	
    	URL link=null;
    	
    
		offscreenImage = createImage(AppletW,AppletH);
		offscreenGraphics = offscreenImage.getGraphics();
        ready=true;

    	while(busy){

    		// Zeit aktualisieren:
    		t=t+dT;

    		//Partikel bewegen, sterben, geboren werden!

    		n=0; //wieviele in diesem Schleifendurchgang neu eingetreten sind.

    		for(int i=0; i<nPartikel; i++){
    			
    			// mousePressed is cleared at once, so one press opens the page only once even
    			// though the check sits inside the particle loop.
    			if(mousePressed==true && mouseY> AppletH-25){ //Link geclickt.
    				
    				mousePressed=false;
    				
    				try{ //zur verlinkten Seite:
    					
    					link = new URL("http://www.applet-gallery.example/demo");
    					
    					getAppletContext().showDocument(link, "_Blank");

    				}
    				catch(MalformedURLException e){};
    				
    			}

    			else if(n<10 && active[i]==false && mousePressed==true){ //geboren werden
    				
    				// Offsets run from -3 to +3 pixels; speeds fall in -22.5..22.5, P in 1..7, and
    				// type is 0 with two-thirds probability.
    				x[i]=mouseX-3+(int)(7*Math.random());
    				y[i]=mouseY-3+(int)(7*Math.random());

    				vX[i]=45*(Math.random()-0.5);
    				vY[i]=45*(Math.random()-0.5);


    				PMin[i]=0.2; PMax[i]=1.0;
    				P[i]=1+6*Math.random();
    				w[i]=15*Math.random();

    				type[i]=(int)(1.5*Math.random()); 

    				active[i]=true;

    				//maximal 10 Partikel pro Zeiteinheit:
    				n++;
    			}
    			else{ //bewegen oder sterben


    				//Beschleunigung:
    				vY[i]=vY[i]+dT*15;

    				// With 0.75 of gravity added per step and 3% damping, vY settles near
    				// 0.97*0.75/0.03, about 24.
    				vX[i]=0.97*vX[i];
    				vY[i]=0.97*vY[i];

    				// Orte aktualisieren:
    				x[i]=x[i]+dT*vX[i]; y[i]=y[i]+dT*vY[i];

    				// A particle starting at P=1 drops below 0.05 after about 99 steps, roughly
    				// two seconds of 20 ms sleeps.
    				P[i]=0.97*P[i];

    				// Teilchen entfernen:

    				if( y[i]>AppletH || P[i]<0.05){  
    					// This branch also runs for inactive slots, so freed particles keep
    					// falling and fading until a spawn reuses them.
    					active[i]=false;
    				};

    			};


    		};

    		repaint();

    		// Wartezeit fuer Bewegungsrhythmus (20 ms):
    		
    		try{ Thread.sleep(20L); }catch(InterruptedException e){}; 
    		
    	};
	};
	
	
	/**
	 * Sets mousePressed on press and clears it on release, so run() spawns only while the button
	 * is held.
	 */
	static class MouseEventHandler extends MouseAdapter {
	    
		private final Maus owner;

	    MouseEventHandler(Maus h) { owner = h; }

	    public void mousePressed(MouseEvent event){
	    	
	    	owner.mouseX=event.getX(); owner.mouseY=event.getY();
	    	owner.mousePressed=true;

	    }
	    
	    public void mouseReleased(MouseEvent event){
	    	owner.mousePressed=false;
	    };

	  };

	  /**
	   * Updating position on plain moves and drags lets a held button follow the pointer.
	   */
	  static class MouseMotionEventHandler extends MouseMotionAdapter {
	    
		private final Maus owner;

	    MouseMotionEventHandler(Maus h) { owner = h; }

	    public void mouseMoved(MouseEvent event)
	      { owner.mouseX=event.getX(); owner.mouseY=event.getY(); }
	    
	    public void mouseDragged(MouseEvent event)
	    { owner.mouseX=event.getX(); owner.mouseY=event.getY(); }
	    
	  };

};
