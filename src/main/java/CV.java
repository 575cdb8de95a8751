/*
 * Runs a small side-scrolling catch game on a MIDP canvas. A thread calls Frame() and then
 * repaint() every frameWait milliseconds, while the key callbacks only write edge states into
 * key[] for the next frame to read. Frame() moves the walking character by its random AI and steps
 * every animation. It then runs the helicopter state machine held in ctrl_state, which descends,
 * grabs the character, carries it right and drops it toward the shark. All objects live in
 * parallel obj_* arrays indexed by OBJ_*, and paint() only reads them, shifted by scroll_x plus
 * ex_scroll_x.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CV extends Canvas implements Runnable, CommandListener {
	//key state
	private final int KS_UP = 0;
	/**
	 * The numeric order matters: keyPressed arms KS_PUSH only when the state is <= KS_RELEASE, and
	 * HeliControl treats anything >= KS_DOWN as held, so KS_PUSH also counts as held.
	 */
	private final int KS_RELEASE = 1;
	private final int KS_DOWN = 2;
	private final int KS_PUSH = 3;

	//key number
	private final int KEY_LEFT = 0;
	private final int KEY_UP = 1;
	private final int KEY_DOWN = 2;
	private final int KEY_RIGHT = 3;
	private final int KEY_A = 4;
	private final int KEY_B = 5;
	private final int KEY_C = 6;
	private final int KEY_COUNT = 6;
	private final int IMG_COUNT = 62;
	
	private final int OBJ_COUNT = 7;
	private final int OBJ_FUKO = 0;
	private final int OBJ_HELI = 1;
	private final int OBJ_HELI2 = 2;
	private final int OBJ_HELI3 = 3;
	private final int OBJ_KOKO = 4;
	private final int OBJ_OH = 5;
	private final int OBJ_SHARK = 6;
	
	/**
	 * Left-facing character states are 0 to 2 and the right-facing ones are the same plus 10; for
	 * the 100-range states Frame() skips FukoMove, so the character cannot walk.
	 */
	private final int STS_NORMAL = 0, STS_NORMAL_L = 0, STS_NORMAL_R = 10;
	private final int STS_WALK_L = 1, STS_WALK_R = 11;
	private final int STS_RUN_L = 2, STS_RUN_R = 12;
	
	private final int STS_CAUGHT_L =100, STS_CAUGHT_R = 110;
	private final int STS_ATTACK = 101;

	private final int STS_H_NORMAL_L = 0, STS_H_NORMAL_R = 10;
	private final int STS_H_TURN_L = 1, STS_H_TURN_R = 11, STS_H_TURN_C=101;
	
	/**
	 * ctrl_state also takes -1 after the drop; that matches no branch, so HeliControl does nothing
	 * until initgame() resets it.
	 */
	private final int CSTS_NORMAL = 0;
	private final int CSTS_FALLING = 1;
	private final int CSTS_RETURNING = 2;
	private final int CSTS_CATCHING = 3;
	private final int CSTS_TURNING = 4;
	private final int CSTS_CARRYING = 5;
	private final int CSTS_THROUGH = 6;
	
	private final int SC_TITLE = 0;
	private final int SC_MAIN = 1;
	private final int SC_GAMEOVER = 2;
	private int[] key=new int[KEY_COUNT];
	private Random rnd=new Random();
	private Image[] im= new Image[IMG_COUNT];
	private Thread trd= null;

	/**
	 * Per-object arrays indexed by OBJ_*: position, image index into im[], animation counter and a
	 * state whose meaning differs per object.
	 */
	private int obj_x[]=new int[OBJ_COUNT];
	private int obj_y[]=new int[OBJ_COUNT];
	private int obj_img[]=new int[OBJ_COUNT];
	private int obj_ani[]=new int[OBJ_COUNT];
	private int obj_state[]=new int[OBJ_COUNT];
	private int ctrl_state=0;
	
	/**
	 * scroll_x is the carry scroll (0 to 166) and ex_scroll_x the camera follow offset (0 to 80);
	 * every world x is drawn at x - scroll_x - ex_scroll_x.
	 */
	private int scroll_x=0;
	private int ex_scroll_x=0;
	/**
	 * Frames left before game over, reset to 3600 each stage.
	 */
	private int battery=0;
	private int fuko_timer=0;
	/**
	 * Difficulty values recomputed by NextStage: a run is chosen with chance 100/run_range, a
	 * short feint with chance 100/feint_range, and idle pauses last 30 plus 0 to wait_range-1
	 * frames.
	 */
	private int run_range=1000;
	private int feint_range=1000;
	private int wait_range=90;
	private int scene=90;
	private int stage=0;
	/**
	 * While positive, these are stage-intro frames still to show, and Frame() does nothing else.
	 * After the shark reaches the character it is driven negative as the countdown to NextStage.
	 */
	private int wait_frame=0;
	private int sl=0;
	/**
	 * Milliseconds slept per frame; the title screen changes it in steps of 5 between 13 and 33.
	 */
	private int frameWait=33;
	private Command softKey=null;
	
	
	public CV() {
		setCommandListener(this);
		initgame();
		scene=SC_TITLE;
		init();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Loads /0.png to /61.png into im[] in index order; the first failing load ends the loop and
	 * the exception is ignored, so the rest of im[] stays null.
	 */
	public void init(){
		try {
			for (int i = 0; i < IMG_COUNT; i++) {
				im[i] = Image.createImage("/" + i + ".png");
			}

		}catch (Exception e) {
		}
	}
	
	/**
	 * Advances the stage, shows a 45-frame intro and tightens the AI. For stage 11: feint_range =
	 * 1023-253 = 770, run_range = 1028-308 = 720, wait_range = 93-33 = 60.
	 */
	private void NextStage(){
		stage++;
		wait_frame=45;
		this.feint_range=1023-23*stage;
		this.run_range=1028-28*stage;
		this.wait_range=93-3*stage;
		
		// Reached from stage 32 on, where 1023-23*32 = 287.
		if(this.feint_range<300)this.feint_range=300;
		//wait_range is used as a modulus, so it must stay positive
		if(this.wait_range<1)this.wait_range=1;
		initgame();
	}
	/**
	 * Resets keys, object positions, images and states, both scrolls, the battery and ctrl_state;
	 * stage, wait_frame and the difficulty values are kept.
	 */
	private void initgame() {
		for (int i = 0; i < KEY_COUNT; i++) {
			key[i] = KS_UP;
		}
		for (int i = 0; i < OBJ_COUNT; i++) {
			this.obj_x[i]=0;
			this.obj_y[i]=0;
			this.obj_img[i]=0;
			this.obj_ani[i]=0;
			this.obj_state[i]=0;
		}
		obj_x[OBJ_FUKO]=40;
		obj_y[OBJ_FUKO]=136;
		obj_state[OBJ_FUKO]=STS_NORMAL_R;
		obj_x[OBJ_HELI]=120;
		obj_y[OBJ_HELI]=10;
		obj_img[OBJ_HELI]=33;
		obj_img[OBJ_HELI2]=34;
		obj_img[OBJ_HELI3]=38;
		obj_x[OBJ_KOKO]=233;
		obj_y[OBJ_KOKO]=52;
		obj_img[OBJ_KOKO]=44;
		obj_img[OBJ_OH]=56;
		obj_x[OBJ_SHARK]=370;
		obj_y[OBJ_SHARK]=187;
		obj_img[OBJ_SHARK]=58;
		
		scroll_x=0;
		ex_scroll_x=0;
		battery=3600;
		fuko_timer=0;
		ctrl_state=CSTS_NORMAL;
	}


	/**
	 * Draws one of three full-screen text screens (game over, title, stage intro) or the play
	 * field, which is painted back to front so later images sit on top.
	 */
	public void paint(Graphics g) {
		int x1=0;
		int siz=9;
		int s2=0,s3=0;
		g.setColor(0,0,0);
		g.fillRect(0,0,getWidth(),getHeight());
		
		if(this.scene==SC_GAMEOVER){
			g.setColor(200,200,200);
			g.fillRect(0,0,320,240);
			g.setColor(0,0,0);
			g.drawString("GAME OVER",(getWidth()/2),50,Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString("Stage "+stage+"にて",(getWidth()/2),70,Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString("Push Any Key",(getWidth()/2),160,Graphics.BOTTOM|Graphics.HCENTER);
			return;
		}
		if(this.scene==SC_TITLE){
			g.setColor(200,200,200);
			g.fillRect(0,0,320,240);
			g.setColor(0,0,0);
			g.drawString("PUTIGAME",(getWidth()/2),50,Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(">",60,160+(this.sl*20),Graphics.BOTTOM|Graphics.LEFT);
			g.drawString("Stage  1",70,160,Graphics.BOTTOM|Graphics.LEFT);
			g.drawString("Stage 11",70,180,Graphics.BOTTOM|Graphics.LEFT);
			g.drawString("Stage 21",70,200,Graphics.BOTTOM|Graphics.LEFT);
			return;
		}
		if(this.wait_frame>0){
			g.setColor(200,200,200);
			g.fillRect(0,0,320,240);
			g.setColor(0,0,0);
			g.drawString("PUTIGAME",(getWidth()/2),50,Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString("Stage"+stage,10,100,Graphics.BOTTOM|Graphics.LEFT);
			g.drawString("PLEASE WAIT",100,160,Graphics.BOTTOM|Graphics.LEFT);
			return;
		}
		// For states 0, 11 and 12 the sprite is placed so that its right edge lands 20 px right of
		// obj_x.
		if(obj_state[OBJ_FUKO]==STS_NORMAL_L)
			x1=20-im[obj_img[OBJ_FUKO]].getWidth();
		if(obj_state[OBJ_FUKO]==STS_NORMAL_R+1)
			x1=20-im[obj_img[OBJ_FUKO]].getWidth();
		if(obj_state[OBJ_FUKO]==STS_NORMAL_R+2)
			x1=20-im[obj_img[OBJ_FUKO]].getWidth();
		// siz and s2 shift the OBJ_HELI3 and OBJ_HELI2 images for turn images 39 to 43;
		// CSTS_TURNING uses the same siz table to keep the character lined up with OBJ_HELI3.
		if(obj_img[OBJ_HELI]==39){
			siz=10;
			s2=1;
		}
		if(obj_img[OBJ_HELI]==40){
			siz=11;
			s2=1;
		}
		if(obj_img[OBJ_HELI]==41){
			siz=12;
			s2=2;
		}
		if(obj_img[OBJ_HELI]==42){
			siz=12;
			s2=2;
		}
		if(obj_img[OBJ_HELI]==43){
			siz=13;
			s2=3;
		}
		// Image 53 is drawn at y - (-1), one pixel lower than image 54.
		if(obj_img[OBJ_KOKO]==53)
			s3=-1;
		
		g.setColor(255,255,255);
		g.fillRect(0,0,320,240);
		
		g.drawImage(im[0],0-scroll_x-ex_scroll_x,0,Graphics.TOP|Graphics.LEFT);
		g.drawImage(im[obj_img[OBJ_KOKO]],obj_x[OBJ_KOKO]-scroll_x-ex_scroll_x,obj_y[OBJ_KOKO]-s3,Graphics.TOP|Graphics.LEFT);
		g.drawImage(im[55],230-scroll_x-ex_scroll_x,91,Graphics.TOP|Graphics.LEFT);
		g.drawImage(im[obj_img[OBJ_SHARK]],obj_x[OBJ_SHARK]-scroll_x-ex_scroll_x,obj_y[OBJ_SHARK],Graphics.TOP|Graphics.LEFT);
		// During attack images 60 and 61, image 59 is drawn behind the character, 7 px left and 6
		// or 14 px down.
		if(obj_img[OBJ_FUKO]==60)
			g.drawImage(im[59],obj_x[OBJ_FUKO]-7-scroll_x-ex_scroll_x,obj_y[OBJ_FUKO]+6,Graphics.TOP|Graphics.LEFT);
		if(obj_img[OBJ_FUKO]==61)
			g.drawImage(im[59],obj_x[OBJ_FUKO]-7-scroll_x-ex_scroll_x,obj_y[OBJ_FUKO]+14,Graphics.TOP|Graphics.LEFT);
		g.drawImage(im[obj_img[OBJ_FUKO]],obj_x[OBJ_FUKO]+x1-scroll_x-ex_scroll_x,obj_y[OBJ_FUKO],Graphics.TOP|Graphics.LEFT);
		// The helicopter is three images anchored on OBJ_HELI's position, with the body drawn last
		// and so on top.
		g.drawImage(im[obj_img[OBJ_HELI3]],obj_x[OBJ_HELI]+siz-scroll_x-ex_scroll_x,obj_y[OBJ_HELI]+12,Graphics.TOP|Graphics.LEFT);
		g.drawImage(im[obj_img[OBJ_HELI2]],obj_x[OBJ_HELI]+s2-scroll_x-ex_scroll_x,obj_y[OBJ_HELI]-3,Graphics.TOP|Graphics.LEFT);
		g.drawImage(im[obj_img[OBJ_HELI]],obj_x[OBJ_HELI]-scroll_x-ex_scroll_x,obj_y[OBJ_HELI],Graphics.TOP|Graphics.LEFT);
		if(obj_state[OBJ_OH]==1)
			g.drawImage(im[obj_img[OBJ_OH]],obj_x[OBJ_FUKO]+25-scroll_x-ex_scroll_x,obj_y[OBJ_FUKO]-5,Graphics.TOP|Graphics.LEFT);
		
		g.drawImage(im[57],348-scroll_x-ex_scroll_x,201,Graphics.TOP|Graphics.LEFT);

		
		g.setColor(255,255,255);
		g.fillRect(5,5,16,8);
		g.fillRect(21,7,2,4);
		g.setColor(250,155,80);
		g.drawRect(5,5,16,8);
		g.drawRect(21,7,2,4);
		// Gauge segments: one above 0, two above 600, three above 1800 frames.
		if(battery>  00)g.fillRect(7,7,3,5);
		if(battery> 600)g.fillRect(11,7,3,5);
		if(battery>1800)g.fillRect(15,7,3,5);
	}

	/**
	 * Creates a thread only when trd is null, so a repeated call does not start a second loop.
	 */
	public void start() {
		if (trd == null) {
			trd = new Thread(this);
			trd.start();
		}
	}

	/**
	 * run() checks that trd is still the current thread, so clearing it ends the loop after the
	 * current frame.
	 */
	public void stop() {
		trd = null;
	}

	public void run() {
		while (trd == Thread.currentThread()) {
			Frame();
			repaint();
			try {
				Thread.sleep(frameWait);
			} catch (InterruptedException e) {
			}
		}
	}
	
	

	/**
	 * The SKIP command added on a catch jumps straight to the next stage, and it is removed first
	 * so it does not stay on the new stage.
	 */
	public synchronized void commandAction(Command c, Displayable d){
		if(c==softKey){
			this.removeCommand(softKey);
			softKey=null;
			NextStage();
		}
	}

	/**
	 * On the title, UP/DOWN move the cursor from 0 to 2, RIGHT/LEFT change frameWait and FIRE
	 * starts stage sl*10+1 (1, 11 or 21), because NextStage increments. On game over any key
	 * returns to the title. In play a key becomes KS_PUSH only from up or released, so a held key
	 * does not push again.
	 */
	public synchronized void keyPressed(int keyCode) {
		int key_code = getGameAction(keyCode);
		if(scene==SC_TITLE){
			if(key_code==Canvas.UP){
				sl--;
				if(sl<0)sl=0;
			}else if(key_code==Canvas.DOWN){
				sl++;
				if(sl>2)sl=2;
			}
			if(key_code==Canvas.RIGHT){
				if(frameWait<33)frameWait+=5;
			}else if(key_code==Canvas.LEFT){
				if(frameWait>13)frameWait-=5;
			}else if(key_code==Canvas.FIRE){
				scene=SC_MAIN;
				stage=sl*10;
				NextStage();
			}
			return;
		}
		if(scene==SC_GAMEOVER){
			scene=SC_TITLE;
			return;
		}
		
		//keyboard
		if(key_code==Canvas.RIGHT && key[KEY_RIGHT]<=KS_RELEASE){
			key[KEY_RIGHT]=KS_PUSH;
		}
		if(key_code==Canvas.LEFT && key[KEY_LEFT]<=KS_RELEASE){
			key[KEY_LEFT]=KS_PUSH;
		}
		if(key_code==Canvas.UP && key[KEY_UP]<=KS_RELEASE){
			key[KEY_UP]=KS_PUSH;
		}
		if(key_code==Canvas.DOWN && key[KEY_DOWN]<=KS_RELEASE){
			key[KEY_DOWN]=KS_PUSH;
		}
	}

	public synchronized void keyReleased(int keyCode) {
		int key_code = getGameAction(keyCode);
		//keyboard
		if(key_code==Canvas.RIGHT){
			key[KEY_RIGHT]=KS_RELEASE;
		}
		if(key_code==Canvas.LEFT){
			key[KEY_LEFT]=KS_RELEASE;
		}
		if(key_code==Canvas.UP){
			key[KEY_UP]=KS_RELEASE;
		}
		if(key_code==Canvas.DOWN){
			key[KEY_DOWN]=KS_RELEASE;
		}
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}
	/**
	 * The order matters here. Animations step before HeliControl, so a finished turn is acted on
	 * in the same frame, and key aging comes last, so each KS_PUSH is seen by exactly one
	 * HeliControl call.
	 */
	private synchronized void Frame() {
		if(scene==SC_GAMEOVER)return;
		if(scene==SC_TITLE)return;
		if(wait_frame>0){
			wait_frame--;
			return;
		}
			
		if(obj_state[OBJ_FUKO]!=STS_CAUGHT_L && obj_state[OBJ_FUKO]!=STS_CAUGHT_R && obj_state[OBJ_FUKO]!=STS_ATTACK){
			FukoMove();
		}
		ObjectAnimation();
		HeliControl();
		// Keeps the character's screen x (obj_x - 7 - scrolls) between 30 and 180. For example,
		// obj_x 275 with no scroll gives 268 > 180, so ex_scroll_x = 275-7-180 = 88, which is
		// clamped to 80.
		if(obj_x[OBJ_FUKO]-7-scroll_x-ex_scroll_x>180){
			ex_scroll_x=obj_x[OBJ_FUKO]-7-scroll_x-180;
			if(ex_scroll_x>80)ex_scroll_x=80;
		}else if(obj_x[OBJ_FUKO]-7-scroll_x-ex_scroll_x<30){
			ex_scroll_x-=30-(obj_x[OBJ_FUKO]-7-scroll_x-ex_scroll_x);
			if(ex_scroll_x<0)ex_scroll_x=0;
		}
		// Because of the post-decrement, starting from 3600 the test first sees -1 on the 3602nd
		// play frame.
		if(battery--<0){
			scene=SC_GAMEOVER;
			return;
		}
		for (int i = 0; i < KEY_COUNT; i++) {
			if (key[i] == KS_PUSH)
				key[i] = KS_DOWN;
			if (key[i] == KS_RELEASE)
				key[i] = KS_UP;

		}
		return;
	}
	/**
	 * Walking moves 2 px a frame and running 3. Hitting 0 or 275 stops the character facing that
	 * way and zeroes fuko_timer, so FukoAI picks a new move in this same call.
	 */
	private void FukoMove(){
		if(obj_state[OBJ_FUKO]==STS_WALK_L || obj_state[OBJ_FUKO]==STS_RUN_L){
			obj_x[OBJ_FUKO]-=2;
			if(obj_state[OBJ_FUKO]==STS_RUN_L)obj_x[OBJ_FUKO]--;
			if(obj_x[OBJ_FUKO]<0){
				obj_x[OBJ_FUKO]=0;
				obj_state[OBJ_FUKO]=STS_NORMAL_L;
				obj_ani[OBJ_FUKO]=0;
				fuko_timer=0;
			}
		}
		if(obj_state[OBJ_FUKO]==STS_WALK_R || obj_state[OBJ_FUKO]==STS_RUN_R){
			obj_x[OBJ_FUKO]+=2;
			if(obj_state[OBJ_FUKO]==STS_RUN_R)obj_x[OBJ_FUKO]++;
			if(obj_x[OBJ_FUKO]>275){
				obj_x[OBJ_FUKO]=275;
				obj_state[OBJ_FUKO]=STS_NORMAL_R;
				obj_ani[OBJ_FUKO]=0;
				fuko_timer=0;
			}
		}
		// The AI runs when the timer reaches 0, including on the first play frame, since initgame
		// sets it to 0.
		if(fuko_timer--==0)FukoAI();
	}

	/**
	 * When idle, picks a direction, a speed and a move length; when moving, stops with the same
	 * facing and waits 30 to 29+wait_range frames. Masking with 0x7FFFFFFF clears the sign bit, so
	 * each % n gives 0 to n-1.
	 */
	private void FukoAI(){
		int dir=0;
		int rnd_run=(rnd.nextInt()&0x7FFFFFFF) % (this.run_range);
		int rnd_feint=(rnd.nextInt()&0x7FFFFFFF) % (this.feint_range);
		
		if(obj_state[OBJ_FUKO]==STS_NORMAL_R || obj_state[OBJ_FUKO]==STS_NORMAL_L){
			// At x <= 80 the character always goes right. From 81 to 160 it goes left with chance
			// 66/166, from 161 to 240 with chance 150/250, and beyond 240 always left.
			if(obj_x[OBJ_FUKO]<=160){
				if(obj_x[OBJ_FUKO]<=80)
					dir=0;
				else
					dir=(rnd.nextInt()&0x7FFFFFFF) % 166;
			}else if(obj_x[OBJ_FUKO]<=240){
				dir=(rnd.nextInt()&0x7FFFFFFF) % 250;
			}else{
				dir=100;
			}
			if(dir>=100){
				obj_state[OBJ_FUKO]=STS_WALK_L;
				if(rnd_run<100)
					obj_state[OBJ_FUKO]=STS_RUN_L;
			}else{
				obj_state[OBJ_FUKO]=STS_WALK_R;
				if(rnd_run<100)
					obj_state[OBJ_FUKO]=STS_RUN_R;
			}
			obj_ani[OBJ_FUKO]=0;
			// A feint is a 5 to 9 frame move; otherwise the move lasts 15 to 89 frames.
			if(rnd_feint<100)
				fuko_timer=5+((rnd.nextInt()&0x7FFFFFFF) % 5);
			else
				fuko_timer=15+((rnd.nextInt()&0x7FFFFFFF) % 75);
		}else{
			if(obj_state[OBJ_FUKO]==STS_WALK_L||obj_state[OBJ_FUKO]==STS_RUN_L ){
				obj_state[OBJ_FUKO]=STS_NORMAL_L;
			
			}else{
				obj_state[OBJ_FUKO]=STS_NORMAL_R;
			}
			obj_ani[OBJ_FUKO]=0;
			fuko_timer=30+((rnd.nextInt()&0x7FFFFFFF) % wait_range);
			
		}
	}
	/**
	 * Beyond choosing images, this ends helicopter turns, can set ctrl_state to CSTS_CARRYING,
	 * moves the shark and can end the stage.
	 */
	private void ObjectAnimation(){
			obj_ani[OBJ_HELI2]++;
			obj_ani[OBJ_HELI2]%=8;
			obj_img[OBJ_HELI2]=(obj_ani[OBJ_HELI2])/2+34;

			// Counts ani 0 to 8, showing 39, 40 and 41 for three frames each, then settles on 43
			// facing right.
			if(obj_state[OBJ_HELI]==STS_H_TURN_L){
				obj_img[OBJ_HELI]=39+((obj_ani[OBJ_HELI])/3);
				obj_ani[OBJ_HELI]++;
				if(obj_ani[OBJ_HELI]==9){
					obj_state[OBJ_HELI]=STS_H_NORMAL_R;
					obj_img[OBJ_HELI]=43;
				}
			}

			// Counts ani down to -8; integer division truncates toward zero, so 42+ani/3 gives 42,
			// 41, 40, then image 33 at -9.
			if(obj_state[OBJ_HELI]==STS_H_TURN_R){
				obj_img[OBJ_HELI]=42+((obj_ani[OBJ_HELI])/3);
				obj_ani[OBJ_HELI]--;
				if(obj_ani[OBJ_HELI]==-9){
					obj_state[OBJ_HELI]=STS_H_NORMAL_L;
					obj_img[OBJ_HELI]=33;
				}
			}
			// Plays the same frames as the right turn, with the caught character attached, and
			// then hands control to CSTS_CARRYING.
			if(obj_state[OBJ_HELI]==STS_H_TURN_C){
				obj_img[OBJ_HELI]=39+((obj_ani[OBJ_HELI])/3);
				obj_ani[OBJ_HELI]++;
				if(obj_ani[OBJ_HELI]==9){
					obj_state[OBJ_HELI]=STS_H_NORMAL_R;
					obj_img[OBJ_HELI]=43;
					ctrl_state=CSTS_CARRYING;
				}
			}
			
			// Loops 25 frames over images 44 to 48. At each wrap there is a 10-in-45 chance of
			// playing 49 and 50 once, and that state 1 starts in this same call.
			if(obj_state[OBJ_KOKO]==0){
				obj_ani[OBJ_KOKO]++;
				obj_ani[OBJ_KOKO]%=25;
				obj_img[OBJ_KOKO]=44+((obj_ani[OBJ_KOKO])/5);
				if(obj_ani[OBJ_KOKO]==0){
					if(((rnd.nextInt()&0x7FFFFFFF) % 45) < 10){
						obj_ani[OBJ_KOKO]=0;
						obj_state[OBJ_KOKO]=1;
					}
				}
			}
			if(obj_state[OBJ_KOKO]==1){
				obj_img[OBJ_KOKO]=49+((obj_ani[OBJ_KOKO])/5);
				obj_ani[OBJ_KOKO]++;
				if(obj_ani[OBJ_KOKO]==10){
					obj_state[OBJ_KOKO]=0;
					obj_ani[OBJ_KOKO]=0;
				}
			}
			// After a catch, shows 51 for frames 1 to 10 and 52 until 30; then state 3 alternates
			// 53 and 54 every 20 frames.
			if(obj_state[OBJ_KOKO]==2){
				obj_ani[OBJ_KOKO]++;
				obj_img[OBJ_KOKO]=51;
				if(obj_ani[OBJ_KOKO]>10)
					obj_img[OBJ_KOKO]=52;
				if(obj_ani[OBJ_KOKO]==30){
					obj_state[OBJ_KOKO]=3;
					obj_ani[OBJ_KOKO]=0;
				}
			}
			if(obj_state[OBJ_KOKO]==3){
				obj_ani[OBJ_KOKO]++;
				obj_ani[OBJ_KOKO]%=40;
				obj_img[OBJ_KOKO]=53+((obj_ani[OBJ_KOKO])/20);
			}
			// Idle uses images 1 to 4, walk 5 to 10 and run 11 to 16, each plus 16 facing right;
			// caught keeps 1 or 17, and attack alternates 60 and 61.
			if(obj_state[OBJ_FUKO]==STS_NORMAL_L || obj_state[OBJ_FUKO]==STS_NORMAL_R ){
				obj_ani[OBJ_FUKO]++;
				obj_ani[OBJ_FUKO]%=16;
				obj_img[OBJ_FUKO]=1+((obj_ani[OBJ_FUKO])/4);
				if(obj_state[OBJ_FUKO]==STS_NORMAL_R)
					obj_img[OBJ_FUKO]+=16;
			}
			if(obj_state[OBJ_FUKO]==STS_WALK_L || obj_state[OBJ_FUKO]==STS_WALK_R){
				obj_ani[OBJ_FUKO]++;
				obj_ani[OBJ_FUKO]%=30;
				obj_img[OBJ_FUKO]=5+((obj_ani[OBJ_FUKO])/5);
				if(obj_state[OBJ_FUKO]==STS_WALK_R)
					obj_img[OBJ_FUKO]+=16;
			}
			if(obj_state[OBJ_FUKO]==STS_RUN_L || obj_state[OBJ_FUKO]==STS_RUN_R){
				obj_ani[OBJ_FUKO]++;
				obj_ani[OBJ_FUKO]%=30;
				obj_img[OBJ_FUKO]=11+((obj_ani[OBJ_FUKO])/5);
				if(obj_state[OBJ_FUKO]==STS_RUN_R)
					obj_img[OBJ_FUKO]+=16;
			}
			if(obj_state[OBJ_FUKO]==STS_CAUGHT_L){
				obj_img[OBJ_FUKO]=1;
			}
			if(obj_state[OBJ_FUKO]==STS_CAUGHT_R){
				obj_img[OBJ_FUKO]=17;
			}
			if(obj_state[OBJ_FUKO]==STS_ATTACK){
				obj_ani[OBJ_FUKO]++;
				obj_ani[OBJ_FUKO]%=8;
				obj_img[OBJ_FUKO]=60+((obj_ani[OBJ_FUKO])/4);
			}
			// The counter is tested before incrementing, so the image hides on the 22nd frame
			// after a catch.
			if(obj_state[OBJ_OH]==1){
				if(obj_ani[OBJ_OH]++>20)obj_state[OBJ_OH]=0;
			}
			
			// The shark advances 1 px a frame until it is 14 px left of the character. From then
			// on wait_frame is decremented from 0, and once its old value is below -45 (the 47th
			// contact frame) the stage advances.
			if(obj_state[OBJ_SHARK]==1){
				obj_x[OBJ_SHARK]++;
				if(obj_x[OBJ_SHARK]+14>obj_x[OBJ_FUKO]){
					obj_x[OBJ_SHARK]=obj_x[OBJ_FUKO]-14;
					if(wait_frame--<-45){
						if(softKey!=null){
							this.removeCommand(softKey);
							softKey=null;
						}
						
					NextStage();
					}
				}
			}
			
		
	}	
	
	/*
	  ヘリコプターの制御
	  0:通常 1:降下中 2:上昇中 3:捕獲して上昇中 4:旋回中 5:運搬中 6:落下中
	 */
	private void HeliControl(){
		// A held LEFT or RIGHT flies 2 px a frame when the helicopter already faces that way;
		// otherwise it starts a 9-frame turn and flies only after it ends. A fresh DOWN press
		// starts the descent.
		if(ctrl_state==CSTS_NORMAL){
			if(key[KEY_LEFT]>=KS_DOWN){
				if(obj_state[OBJ_HELI]==STS_H_NORMAL_R){
					obj_state[OBJ_HELI]=STS_H_TURN_R;
					obj_ani[OBJ_HELI]=0;
				}
				if(obj_state[OBJ_HELI]==STS_H_NORMAL_L){
					obj_x[OBJ_HELI]-=2;
				}
			}
			if(key[KEY_RIGHT]>=KS_DOWN){
				if(obj_state[OBJ_HELI]==STS_H_NORMAL_L){
					obj_state[OBJ_HELI]=STS_H_TURN_L;
					obj_ani[OBJ_HELI]=0;
				}
				if(obj_state[OBJ_HELI]==STS_H_NORMAL_R){
					obj_x[OBJ_HELI]+=2;
				}
			}
			if(key[KEY_DOWN]==KS_PUSH){
				ctrl_state=CSTS_FALLING;
			}
			return;
		}
		// Descends 3 px a frame to y 112. The grab point is obj_x + 9 facing left or + 13 facing
		// right and must be within 4 px of an idle character: a helicopter at 100 facing right
		// grabs a character at x 109 to 117. A miss climbs back up.
		if(ctrl_state==CSTS_FALLING){
			obj_y[OBJ_HELI]+=3;
			if(obj_y[OBJ_HELI]>112){
				obj_y[OBJ_HELI]=112;
				int s2=9;
				if(obj_state[OBJ_HELI]==STS_H_NORMAL_R)s2=13;
				if(obj_x[OBJ_HELI]+s2>=obj_x[OBJ_FUKO]-4 && obj_x[OBJ_HELI]+s2<=obj_x[OBJ_FUKO]+4 &&
				   (obj_state[OBJ_FUKO]==STS_NORMAL_L||obj_state[OBJ_FUKO]==STS_NORMAL_R)){
					obj_x[OBJ_HELI]=obj_x[OBJ_FUKO]-s2;
					obj_state[OBJ_OH]=1;
					obj_ani[OBJ_OH]=0;
					obj_state[OBJ_KOKO]=2;
					obj_ani[OBJ_KOKO]=0;
					if(obj_state[OBJ_FUKO]==STS_NORMAL_L)
						obj_state[OBJ_FUKO]=STS_CAUGHT_L;
					else
						obj_state[OBJ_FUKO]=STS_CAUGHT_R;
					ctrl_state=CSTS_CATCHING;
					// Removes any existing SKIP before adding one, so only one is attached.
					if(softKey!=null)this.removeCommand(softKey);
					softKey=new Command("SKIP",Command.SCREEN,0);
					this.addCommand(softKey);
				}else{
					ctrl_state=CSTS_RETURNING;
				}
			}
			return;
		}
		if(ctrl_state==CSTS_RETURNING){
			obj_y[OBJ_HELI]-=3;
			if(obj_y[OBJ_HELI]<10){
				obj_y[OBJ_HELI]=10;
				ctrl_state=CSTS_NORMAL;
			}
			return;
		}
		// Lifts both objects together 3 px a frame. At the top, a helicopter not facing left
		// carries at once; one facing left first turns.
		if(ctrl_state==CSTS_CATCHING){
			obj_y[OBJ_HELI]-=3;
			obj_y[OBJ_FUKO]-=3;
			if(obj_y[OBJ_HELI]<10){
				obj_y[OBJ_HELI]=10;
				if(obj_state[OBJ_HELI]!=STS_H_NORMAL_L){
					ctrl_state=CSTS_CARRYING;
				}else{
					obj_state[OBJ_HELI]=STS_H_TURN_C;
					obj_ani[OBJ_HELI]=0;
					ctrl_state=CSTS_TURNING;
				}
			}
			return;
		}
		// Only tracks the character to the turn image's offset; ObjectAnimation ends this state.
		if(ctrl_state==CSTS_TURNING){
			int s4=9;
			if(obj_img[OBJ_HELI]==39)s4=10;
			if(obj_img[OBJ_HELI]==40)s4=11;
			if(obj_img[OBJ_HELI]==41)s4=12;
			if(obj_img[OBJ_HELI]==42)s4=12;
			if(obj_img[OBJ_HELI]==43)s4=13;
			obj_x[OBJ_FUKO]=obj_x[OBJ_HELI]+s4;
			return;	
		}
		// Moves both right 2 px a frame while scroll_x also follows up to 166; at x 420 the
		// character is released.
		if(ctrl_state==CSTS_CARRYING){
			obj_x[OBJ_HELI]+=2;
			obj_x[OBJ_FUKO]+=2;
			if(scroll_x<166)
				scroll_x+=2;
			if(obj_x[OBJ_HELI]>=420){
				ctrl_state=CSTS_THROUGH;
			}
			return;
		}
		// The character drops 5 px a frame to y 176; then the shark starts, the attack animation
		// plays and ctrl_state -1 stops helicopter control.
		if(ctrl_state==CSTS_THROUGH){
			obj_y[OBJ_FUKO]+=5;
			if(obj_y[OBJ_FUKO]>176){
				obj_y[OBJ_FUKO]=176;
				obj_state[OBJ_SHARK]=1;
				obj_state[OBJ_FUKO]=STS_ATTACK;
				obj_ani[OBJ_FUKO]=0;
				ctrl_state=-1;//停止
			}
		}
	}

}
