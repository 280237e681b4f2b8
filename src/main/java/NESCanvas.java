/*
 * Connects an emulator core to a phone screen, keypad and scratchpad storage, and runs the menus
 * around it. The core pushes scanlines through setPixels into the 256×256 fb buffer. It asks
 * startFrame whether to draw a frame, calls endFrame to show it and pace the loop, and reads the
 * pad one bit at a time through readJoyPadBit. processEvent is a state machine keyed on mode_: in
 * game mode it handles shortcut keys, and in menu modes it moves the selection and acts on it.
 * paint draws whichever screen mode_ selects. The scratchpad holds three save slots, then twelve
 * ROM-history segment lists, then a settings record; readSP and writeSP keep the settings record,
 * and exportGIF/importGIF wrap a save slot inside a GIF comment so it can pass through the image
 * store.
 */
import com.nttdocomo.opt.ui.PointingDevice;
import com.nttdocomo.system.ImageStore;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.PhoneSystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;

final public class NESCanvas extends Canvas {
	/**
	 * nes_palette holds the 64 master colours after conversion to device colours; cur_palette maps
	 * each palette index the core uses to one of those colours and is changed through setPalette.
	 */
	private final int []	nes_palette, cur_palette;

	/**
	 * readSP compares this with the first int of the settings record; any other value wipes the
	 * history and settings area.
	 */
	private static final int	VERSION			= 103;			// Version number for SP save

	private static final int	MODE_GAME		= 1;
	private static final int	MODE_MENU_ROOT	= 2;
	private static final int	MODE_MENU_SAVE	= 3;
	private static final int	MODE_MENU_LOAD	= 4;
	private static final int	MODE_MENU_ROM	= 5;
	private static final int	MODE_MENU_EXPORT	= 6;
	private static final int	MODE_MENU_IMPORT	= 7;
	private static final int	MODE_MENU_SETTING	= 8;
	private static final int	MODE_MENU_FRAME_SKIP	= 9;
	private static final int	MODE_MENU_KEYCON		= 10;
	private static final int	MODE_MENU_KEYCON_SET	= 11;
	private static final int	MODE_MENU_SLEEP	= 12;
	private static final int	MODE_MENU_POINTER	= 13;
	private static final int	MODE_MENU_FLIP	= 14;
	private static final int	MODE_MENU_SDBINDING	= 15;

	/**
	 * Slots are numbered 1 to NUM_SAVE in the stream helpers and core requests, but 0 to
	 * NUM_SAVE-1 in saveStr_ and the menu.
	 */
	private static final int	NUM_SAVE	= 3;					// Number of saved data
	private static final int	NUM_HISTORY	= 12;					// Number of history recording

	/**
	 * Scratchpad layout: slot i (1-based) at SIZE_SAVE*(i-1), so slots 1..3 start at 0, 24000 and
	 * 48000. History lists follow at 72000 + 84*n, and the settings record follows at 72000 +
	 * 84*12 = 73008.
	 */
	private static final int	SIZE_SAVE			= 24000;		// Save data size
	private static final int	SIZE_SP_SETTING		= 1500;			// Size of SP setting 
	/**
	 * One history entry is an int count followed by at most NUM_1ROM_LIST ints: 4 + 20*4 = 84
	 * bytes.
	 */
	private static final int	SIZE_1ROM_LIST		= 84;			// Size of list for 1ROM
	private static final int	NUM_1ROM_LIST		= 20;			// Number of max segments for 1ROM
	private static final int	SIZE_SAVE_NAME		= 35;			// ROM name size
	/**
	 * 255 is the largest length a GIF data sub-block can declare, so the save data is cut into
	 * 255-byte pieces.
	 */
	private static final int	EXPORT_BLOCK_SIZE	= 0xff;			// Max size for gif block

	/**
	 * The order must match the case numbers in selectMenuRoot, which switches on selectMenuNo_ +
	 * 1. There are ten entries, so the number key 0 can reach the last one.
	 */
	String	MENU_ROOT[] = {"ROM読込", "データロード", "データセーブ", "リセット", "データGIF出力", "データGIF読込", "設定", "キー設定", "終了", "SD-Binding"};

	/**
	 * Indices 0-7 are the joypad bits in the order readJoyPadBit uses; 8-11 are in-game shortcuts
	 * handled in processEvent; the last entry is an action, not a bindable key.
	 */
	String	MENU_KEYCON[] = {"A", "B", "SELECT", "START", "↑", "↓", "←", "→", "ロード", "セーブ", "Frame Skip +1", "Frame Skip -1", "キー初期化"};

	private NESCore	core;
	private final int fb[];
	/**
	 * joypad is the latched 8-bit pad state. joypadBit is the next bit readJoyPadBit returns
	 * (0-7). frame_count counts every frame the core runs, and last_frame is the frame_count at
	 * the last fps measurement.
	 */
	private int joypad, joypadBit, frame_count, last_frame;
	private long lastTime_;
	/**
	 * Text for the 16-pixel status strip. paint draws it once and then sets it to null; an empty
	 * string blanks the strip.
	 */
	private	String	messageStr	= "ww";
	int		fps_	= 0;										// fps
	private int		sleep_		= 0;							// frameskip間のsleep(msec)
	private int		frameSkip_	= 5;							// frameskip間隔（初期は5）
	private boolean	fpsOff_;									// fps表示するか
	private int		pointerSense_= 0;							// ニューロポインター感度
	private int		flipMode_	= 0;							// 90°回転モード保持
	private	boolean	startAndLoad_; 								// 起動時に前回ROM読込するか

	private	String	romName_[]	= new String[NUM_HISTORY];		// ヒストリに書き込むROM名最大35文字
	private	String	saveStr_[]	= new String[NUM_SAVE];			// セーブ状態

	private int		mode_		= MODE_MENU_ROM;				// 現在のモードMODE_MENU_ROM開始;
	private	int		selectMenuNo_		= 0;					// 選択メニューNo
	private	int		selectSubMenuNo_	= 0;					// 選択サブメニューNo

	/**
	 * Rebuilt by paint for every menu screen. processEvent reads its length to bound number-key
	 * and arrow selection, so it always reflects the screen drawn last.
	 */
	String	subMenu_[]	= new String[1];						// 表示中のサブメニュー
	/**
	 * One CSV string of key codes per bindable entry (12), each ending in a comma, for example
	 * "3,20,".
	 */
	String	keyconStr_[]	= new String[MENU_KEYCON.length -1];// キーコンフィグのボタン数
	/**
	 * Parsed form of keyconStr_, rebuilt by keyStr2Vector whenever a string changes.
	 */
	int keyConfig_[][] = new int[keyconStr_.length][];			// ↑の設定キーを保持


	// ＧＩＦヘッダー 36Byte
	// 	 GIF89a 1×1 2色の画像の後にコメント拡張を開始し、
	// 	 セーブデータをコメントのサブブロックとして格納する
	private	byte	GIF_HEADER[] = {0x47,0x49,0x46,0x38,0x39,0x61,	// "GIF89a"
		0x01,0x00,0x01,0x00,(byte) 0x80,0x00,0x00,	// 1×1 GlobalColorTable(2色) 背景色0 アスペクト比なし
		(byte) 0xff,(byte) 0xff,(byte) 0xff,	// GlobalColorTable 白
		0x00,0x00,0x00,			// GlobalColorTable 黒
		0x2c,0x00,0x00,0x00,0x00,0x01,0x00,0x01,0x00,0x00,	// イメージ記述子
		0x02,0x02,0x44,0x01,	// 画像データ
		0x00,				// ブロックターミネータ
		0x21,(byte) 0xfe,		// コメント拡張
	};

	/**
	 * Menu rows are HEIGHT_LINE apart (font height plus 4); BASE_LINE puts text 2 pixels below the
	 * top of a row.
	 */
	private final Font 	DEFAULT_FONT;
	private final int	HEIGHT_LINE;
	private final int	BASE_LINE;

	/**
	 * Off-screen buffers: gameImg holds the 224 visible scanlines, infoImg holds the status strip,
	 * and allImg is the 240×240 composite that paint copies to the screen in one call.
	 */
	Image	gameImg = null;
	Image	infoImg = null;
	Image	allImg = null;
	Graphics gameG = null;
	Graphics infoG = null;
	Graphics allG = null;
	Graphics g;

	NESCanvas() {

		DEFAULT_FONT	= Font.getDefaultFont();
		HEIGHT_LINE	=	DEFAULT_FONT.getHeight()	+	4;
		BASE_LINE =	2	+	DEFAULT_FONT.getAscent();

		// Everything is composed at a fixed 240-pixel width; the status strip sits at y=224, below
		// the 224-line game image.
		gameImg	= Image.createImage(240,224);
		infoImg	= Image.createImage(240,16);
		allImg	= Image.createImage(240,240);
		gameG	= gameImg.getGraphics();
		infoG	= infoImg.getGraphics();
		allG	= allImg.getGraphics();

		nes_palette = new int[] {
				0x787878,	0x2000B0,	0x2800B8,	0x6010A0,	0x982078,	0xB01030,	0xA03000,	0x784000,
				0x485800,	0x386800,	0x386C00,	0x306040,	0x305080,	0x000000,	0x000000,	0x000000,
				0xB0B0B0,	0x4060F8,	0x4040FF,	0x9040F0,	0xD840C0,	0xD84060,	0xE05000,	0xC07000,
				0x888800,	0x50A000,	0x48A810,	0x48A068,	0x4090C0,	0x000000,	0x000000,	0x000000,
				0xE8E8E8,	0x60A0FF,	0x5080FF,	0xA070FF,	0xF060FF,	0xFF60B0,	0xFF7830,	0xFFA000,
				0xE8D020,	0x98E800,	0x70F040,	0x70E090,	0x60D0E0,	0x787878,	0x000000,	0x000000,
				0xFFFFFF,	0x90D0FF,	0xA0B8FF,	0xC0B0FF,	0xE0B0FF,	0xFFB8E8,	0xFFC8B8,	0xFFD8A0,
				0xFFF090,	0xC8F080,	0xA0F0A0,	0xA0FFC8,	0xA0FFF0,	0xA0A0A0,	0x000000,	0x000000,
		};
		cur_palette = new int[64];

		/*
		 * Convert the palette to device colors
		 */
		for( int i = 0; i < 64; i ++ ) {
			int rgb = nes_palette[i];

			nes_palette[i] = cur_palette[i] = Graphics.getColorOfRGB( ( rgb >> 16 ) & 0xff, ( rgb >> 8 ) & 0xff, ( rgb >> 0 ) & 0xff );
		}


		g	= getGraphics();
		setSoftLabel(SOFT_KEY_1, "MENU");
		setBackground(Graphics.getColorOfName(Graphics.BLACK));

		// readSP runs after the core is built and before core.init(), so that frameSkip_,
		// pointerSense_ and startAndLoad_ are loaded before the pointing device is enabled and the
		// ROM is loaded below.
		core = new NESCore( this );
		fb = new int[ 256 * 256 ];

		readSP();
		core.init();

		try{
			// The pointing device is switched on only if a nonzero sensitivity was saved. Any
			// exception from an unsupported device is swallowed.
			if ( pointerSense_ != 0 && PointingDevice.isAvailable()) {
				PointingDevice.setMode(1);
				PointingDevice.setEnabled(true);
			}
		} catch (Exception e) {}

		// Selects menu row 1, which is history entry 0 (the most recent ROM), so that loadRom
		// reloads it. The row is then reset so the ROM menu opens at ">>".
		if ( startAndLoad_ ) {
			selectSubMenuNo_ = 1;	// ROM[0]
			loadRom();
			selectSubMenuNo_ = 0;
		}
	}

	/*
	 *	フレームバッファへ直接データを書き込み。
	 *	pixx=データの開始位置
	 */
	public void setPixels( int line, byte data[], int pixx ){
		// Scanline 8 lands in fb row 0. Each of the 256 source bytes, taken from data[pixx]
		// onward, is a palette index mapped through cur_palette.
		int base = ( line - 8 ) * 256;

		for( int i = 0; i < 256; i ++ ) {
			fb[ base + i ] = cur_palette[ data[ i + pixx ] ];
		}
	}

	/*
	 *	１フレーム描画の開始と終了処理。
	 *	startFrameが描画するかの判定。endFrameは画面描画を行う
	 */
	public boolean startFrame() {
		// The frame is drawn only when the counter before the increment is a multiple of
		// frameSkip_. With frameSkip_ = 5, frames 0, 5, 10… are drawn and the other four in five
		// are skipped.
		return (frame_count++ % frameSkip_ == 0);
	}
	public void endFrame(){
		// Every 60 core frames, fps is 60000 divided by the elapsed milliseconds. For example, 60
		// frames in 2000 ms gives 30.
		if( frame_count - last_frame >= 60 ) {
			long currentTimeMillis = System.currentTimeMillis();
			fps_ = 60 * 1000 / (int)(currentTimeMillis -	lastTime_ );
			last_frame += 60;
			lastTime_ = currentTimeMillis;
			if ( !fpsOff_)	messageStr = fps_ +"fps fs=" +frameSkip_;
		}

		// Called directly rather than through repaint, so the buffer is on screen before the core
		// continues.
		paint( g );

		if( sleep_ > 0 ) {
			try{ Thread.sleep(sleep_); }
			catch( Exception e ) { }
		}

		// 属性値が0の間は1秒ずつ待機
		while (  PhoneSystem.getAttribute(2) == 0) {
			try{
				Thread.sleep(1000);
			}
			catch( Exception e ) { }
		}
	}

	/*
	 *	ジョイパッドデータを渡す。8bit目から１bitずつ渡す
	 */
	public int readJoyPadBit(){
		// The keypad is sampled only at the start of an 8-bit read and only in game mode. Bits 1-7
		// of the same read come from the latched value, and outside game mode the last latched
		// state is replayed.
		if ( (joypadBit == 0) && (mode_ == MODE_GAME)) {
			int keypadState = getKeypadState();

			int bits[] = new int[8];
			for ( int i = 0; i < bits.length; ++i){
				int	key[] = new int[5];
				for	( int j = 0; j < keyConfig_[ i].length; ++j) {
					// Shifting the keypad state right by a key code brings that key's bit to bit
					// 0. Unused slots of key stay 0, so they do not change the OR below.
					key[ j] = keypadState >> keyConfig_[ i][ j];
				}
				bits[ i] =
				((key[ 0] | key[ 1] | key[ 2] | key[ 3] | key[ 4]) & 0x1) << i;	// 割り当てキーのいずれかが押されていればビットを立てる
			}
			try{
				// Pointering Device Sensor
				// bit: 0=A 1=B 2=SELECT 3=START 4=上 5=下 6=左 7=右
				if (( pointerSense_ != 0) && PointingDevice.isAvailable() ) {

					int	directX = PointingDevice.getDirectionX();
					int directY = PointingDevice.getDirectionY();

					// Only the dominant axis counts, and only beyond ±pointerSense_. With
					// sensitivity 10, a reading of X=15 and Y=-4 presses Right. Pointer input can
					// only set direction bits, never clear keypad presses.
					if (Math.abs(directX) > Math.abs( directY)) {
						if (directX > pointerSense_)	bits[ 7] = 0x80;
						else if (directX < -1 * pointerSense_)	bits[ 6] = 0x40;
					} else {
						if (directY > pointerSense_)	bits[ 5] = 0x20;
						else if (directY < -1 * pointerSense_)	bits[ 4] = 0x10;
					}
				}
			}
			catch(Exception pe) {}

			joypad =
			bits[ 0] | bits[ 1] | bits[ 2] | bits[ 3] | bits[ 4] | bits[ 5] | bits[ 6] | bits[ 7];
		}
		int val = (joypad >> joypadBit) & 0x01;
		// Wraps 7 back to 0, so the ninth read starts a new sample. resetJoyPad forces the same
		// restart.
		joypadBit = (joypadBit + 1) & 0x07;
		return val;
	}
	public void resetJoyPad() {	joypadBit = 0;	}

	/*
	 *	パレット変更に用いる
	 */
	public void setPalette( int no, int col ) {	cur_palette[no] = nes_palette[col];	}


	/*
	 * 	セーブ、ロード時のデータ作成
	 */
	public DataOutputStream createDataOutputStream( int i )	throws IOException  {
		return Connector.openDataOutputStream( 
				"scratchpad:///0;pos=" + ( SIZE_SAVE * ( i - 1 )) +
				",length=" + SIZE_SAVE );
	}

	public DataInputStream createDataInputStream( int i ) throws IOException {
		return Connector.openDataInputStream( 
				"scratchpad:///0;pos=" + ( SIZE_SAVE * ( i - 1 )) +
				",length=" + SIZE_SAVE );
	}


	public void setMessage( String message ) { messageStr = message;	repaint(); }

	/*
	 * キー入力処理
	 * @see com.nttdocomo.ui.Canvas#processEvent(int, int)
	 */
	public void	processEvent(	int	type,	int	code	)	{

		// Events of any other type, such as key releases, are ignored.
		if(	type	!=	1	)	return	;
		switch(	mode_ )	{
		case MODE_GAME:						// ゲーム画面
			// MENU( SOFT1:key21)
			if( code == 21	) {
				core.request(	NESCore.REQUEST_SLEEP,	0	);
				mode_ = MODE_MENU_ROOT;	repaint();
				break;
			}
			{
				//ロード(8) セーブ(9) frameSkip＋(10) frameSkip－(11)
				for ( int i = 8; i < keyConfig_.length; ++ i ) {
					for ( int j = 0; j < keyConfig_[i].length; ++j) {
						if (code == keyConfig_[i][j]) {
							switch( i ) {
							case 8:
								// ロードメニューへ
								core.request(	NESCore.REQUEST_SLEEP,	0	);
								selectSubMenuNo_ = 0;
								mode_ = MODE_MENU_LOAD;	repaint();
								break;

							case 9:
								// セーブメニューへ
								core.request(	NESCore.REQUEST_SLEEP,	0	);
								selectSubMenuNo_ = 0;
								mode_ = MODE_MENU_SAVE;	repaint();
								break;

							case 10:
								// frameSkip+
								++frameSkip_;
								writeSP();
								repaint();
								break;

							case 11:
								// frameSkip－
								if (frameSkip_ > 1 ) {
									--frameSkip_;
									writeSP();
									repaint();
								}
								break;
							}
						}
					}
				}
			}
			break;

		case MODE_MENU_KEYCON_SET:			// キーコンフィグ起動中
			keyConfigSet(code);
			break;

		default:							// それ以外
			switch(	code ) {
			case 0:	case 1:	case 2:	case 3:	case 4:
			case 5:	case 6:	case 7:	case 8:	case 9:		// 番号1-10
				if ( mode_ == MODE_MENU_ROOT ) {
					// ROOT
					if ( code > MENU_ROOT.length )	break;
					if ( code == 0 ) {
						// ０ー＞メニューの１０番めを選択
						if ( MENU_ROOT.length < 10 )	break;
						selectMenuNo_	=	9;
					} else {
						selectMenuNo_ = code	-	1;
					}
				} else {
					// サブ
					if ( code > subMenu_.length )	break;
					if ( code == 0 ) {
						// ０ー＞サブメニューの１０番めを選択
						if ( subMenu_.length < 10 )	break;
						selectSubMenuNo_	=	9;
					} else {
						selectSubMenuNo_	=	code	-	1;
					}
				}
				// There is no break here on purpose: the key falls through into case 20, so a
				// number key both selects and confirms its row.
				repaint();
				// 番号キーは選択後そのまま決定する
			case 20:	// 決定
				switch( mode_ ) {
				case MODE_MENU_ROOT:	selectMenuRoot();		break;
				case MODE_MENU_SAVE:	save();					break;
				case MODE_MENU_LOAD:
					// 選択したデータをロードしてゲーム画面へ
					core.request(NESCore.REQUEST_LOAD, selectSubMenuNo_ + 1);	//	1-
					mode_ = MODE_GAME;		repaint();
					break;
				case MODE_MENU_ROM:		loadRom();				break;
				case MODE_MENU_EXPORT:	exportGIF();			break;
				case MODE_MENU_IMPORT:	importGIF();			break;
				case MODE_MENU_SETTING:	selectMenuSetting();	break;
				case MODE_MENU_FRAME_SKIP:							// frameSkip Menu
					if ( selectSubMenuNo_ == 0 ) {
						++frameSkip_;			// 0:+
					} else {
						if (frameSkip_ > 1 )	--frameSkip_;
					}
					writeSP();
					messageStr = "0fps" + " fs=" + frameSkip_;
					repaint();
					break;
				case MODE_MENU_KEYCON:								// キーコン
					// The last MENU_KEYCON row resets the bindings. Clearing every string makes
					// them empty, which readSP treats as "restore defaults" on the next start; in
					// this session the parsed arrays become empty.
					if( selectSubMenuNo_ == MENU_KEYCON.length - 1	) {
						// Initialize
						if(	confirm(	"初期化しますか？"	)	)	{
							for ( int i = 0; i < keyConfig_.length; ++i ) {
								keyconStr_[i] = "";
								keyStr2Vector(i);
							}
							writeSP();
						}
					} else {
						// Any other row waits for the next key press, which processEvent routes to
						// keyConfigSet.
						mode_ = MODE_MENU_KEYCON_SET;
					}
					repaint();
					break;
				case MODE_MENU_SLEEP:	//	Sleep
					if ( selectSubMenuNo_ == 0 ) {
						sleep_++;			// 0:+
					} else {
						if ( sleep_ > 0 )	sleep_--;
					}
					writeSP();
					repaint();
					break;
				case MODE_MENU_POINTER:	//	Neuro Pointer
					try {
						// The return value is discarded; the call only makes a device without the
						// pointer API throw into the catch below, which resets the sensitivity to
						// 0.
						PointingDevice.isAvailable();	// 対応確認
						if ( selectSubMenuNo_ == 0 ) {
							pointerSense_++;			// 0:+
						} else {
							if ( pointerSense_ > 0 )	pointerSense_--;
						}
						if ( ( pointerSense_ != 0 ) && PointingDevice.isAvailable() ) {
						PointingDevice.setMode(1);
						PointingDevice.setEnabled(true);
						}
					} catch(	Exception	pe	)	{
						pointerSense_ = 0;
						alert(	"対応していません。" );
					}
					writeSP();
					repaint();
					break;
				case MODE_MENU_FLIP:		//	90° rotation
					if ( selectSubMenuNo_ == 0 ) {
						flipMode_++;			// 0:+
					} else { 
						flipMode_--;
					}
					// Keeps the rotation in 0-3 both ways: 0 - 1 becomes 3, and 3 + 1 becomes 0.
					if (flipMode_ < 0)	flipMode_	+=	4;
					if (flipMode_ >= 4)	flipMode_	%=	4;

					writeSP();
					repaint();
					break;

				case MODE_MENU_SDBINDING:
					loadRomSD();
					break;
				}
				break;
			case 21:	case 22:	// ソフトキー：戻る
				switch( mode_ ) {
					default	:	// 戻る
						// Back from the root menu restarts the core and returns to the game; back
						// from any submenu returns to the root menu without touching the core.
						if(		mode_	==	MODE_MENU_ROOT	)	{
							// 現在MENU→ゲーム画面へ戻る
							core.request(	NESCore.REQUEST_START,	0	);
							mode_	=	MODE_GAME;
						} else {
							// 他→MENU
							mode_	=	MODE_MENU_ROOT;
						}
						if(	fpsOff_	)	messageStr	=	"";
						repaint();
						break;
				}
				break;
			case 19:						// ↓
				// incNo wraps, so Down on the last row goes to row 0 and Up on row 0 goes to the
				// last row.
				if( mode_ == MODE_MENU_ROOT )	selectMenuNo_	=	incNo(selectMenuNo_,+1,MENU_ROOT.length);
				else						selectSubMenuNo_	=	incNo(selectSubMenuNo_,+1,subMenu_.length);
				repaint();
				break;
			case 17:						// ↑
				if( mode_ == MODE_MENU_ROOT )	selectMenuNo_	=	incNo(selectMenuNo_,-1,MENU_ROOT.length);
				else						selectSubMenuNo_	=	incNo(selectSubMenuNo_,-1,subMenu_.length);
				repaint();
				break;
			}
		}
	}

	/*
	 * 	描画
	 * @see com.nttdocomo.ui.Canvas#paint(com.nttdocomo.ui.Graphics)
	 */
	public synchronized void paint( Graphics g )	{
		// Menu screens lock the graphics context so the whole frame is shown at once when it is
		// unlocked; game frames are drawn without locking.
		if( mode_	!=	MODE_GAME	) {
			g.lock();
		}
		if ( flipMode_ != 0 ) {
			switch ( flipMode_ ) {
				case  1:	g.setFlipMode( 5 );	break;
				case  2:	g.setFlipMode( 3 );	break;
				case  3:	g.setFlipMode( 4 );	break;
			}
		} else	g.setFlipMode( 0 );

		try {
			switch(	mode_ ) {
			case MODE_GAME:
				// fb is 256 wide; on a 240-pixel-wide canvas x is -8, so 8 columns are cropped
				// from each side of the game image.
				gameG.setPixels((getWidth( ) - 256) / 2, 0,  256,  224,  fb, 0);
				allG.drawImage( gameImg,0,0 );
				break;
			case MODE_MENU_ROOT:					// MENU
				menu(allG, "MENU", MENU_ROOT, selectMenuNo_ );
				break;
			case MODE_MENU_LOAD:
			case MODE_MENU_SAVE:
			case MODE_MENU_EXPORT:
			case MODE_MENU_IMPORT:
				String title = "";
				switch (mode_) {
					case MODE_MENU_SAVE:	title = MENU_ROOT[2];	break;		//データセーブ
					case MODE_MENU_LOAD:	title = MENU_ROOT[1];	break;		//データロード
					case MODE_MENU_EXPORT:	title = MENU_ROOT[4];	break;		//データGIF出力
					case MODE_MENU_IMPORT:	title = MENU_ROOT[5];	break;		//データGIF読込
				}
				// The three save slots always give a 3-row list, which bounds number-key and arrow
				// selection.
				subMenu_ = new String[]{saveStr_[0], saveStr_[1], saveStr_[2] };
				menu(allG,	title, subMenu_,	selectSubMenuNo_ );
				break;
			case MODE_MENU_ROM:						// RomList表示
				// Row 0 is ">>" (pick a new file without adding it to history), rows 1-11 are
				// history entries 0-10, and row 12 is "新規". loadRom relies on these positions.
				subMenu_ = new String[ NUM_HISTORY + 1 ];
				subMenu_[0] = ">>";
				for ( int i = 1; i < NUM_HISTORY; ++ i ) {
					subMenu_[ i] = romName_[ i - 1 ];
				}
				subMenu_[ subMenu_.length - 1] = "新規";
				menu( allG,MENU_ROOT[ 0 ], subMenu_, selectSubMenuNo_ );
				break;
			case MODE_MENU_SETTING:						// 設定
				subMenu_ = new String[6];
				subMenu_[ 0] = "FPS情報表示: " + !fpsOff_;
				subMenu_[ 1] = "Frame Skip : " + frameSkip_;
				subMenu_[ 2] = "Sleep : " + sleep_ + " msec";
				subMenu_[ 3] = "ニューロポインター感度 : " + pointerSense_;
				subMenu_[ 4] = "90°回転 : " + flipMode_;
				subMenu_[ 5] = "起動時に前回ROM読込: " + startAndLoad_;
				menu( allG,MENU_ROOT[6], subMenu_, selectSubMenuNo_ );
				break;
			case MODE_MENU_FRAME_SKIP:				// frameSkipメニュー
				subMenu_ = new String[2];
				subMenu_[ 0] = "↑";
				subMenu_[ 1] = "↓";
				menu( allG, "Frame Skip : " + frameSkip_, subMenu_, selectSubMenuNo_ );
				break;
			case MODE_MENU_KEYCON:					// キーコンフィグメニュー
				subMenu_ = MENU_KEYCON;
				menu( allG, MENU_ROOT[7], subMenu_, selectSubMenuNo_ );
				break;
			case MODE_MENU_KEYCON_SET:				// キーコンフィグ設定画面
				keyConfigWindow(allG);
				break;
			case MODE_MENU_SLEEP:	// SleepMenu
				subMenu_ = new String[ 2];
				subMenu_[ 0] = "↑";
				subMenu_[ 1] = "↓";
				menu( allG, "Sleep : " + sleep_, subMenu_, selectSubMenuNo_ );
				break;
			case MODE_MENU_POINTER:	//ニューロポインター
				subMenu_ = new String[ 2];
				subMenu_[ 0] = "↑";
				subMenu_[ 1] = "↓";
				menu( allG, "ニューロポインター感度 : " + pointerSense_, subMenu_, selectSubMenuNo_ );
				break;
			case MODE_MENU_FLIP:		// 90°回転モード
				subMenu_ = new String[ 2];
				subMenu_[ 0] = "↑";
				subMenu_[ 1] = "↓";
				menu( allG, "90°回転 : " + flipMode_, subMenu_, selectSubMenuNo_ );
				break;
			case MODE_MENU_SDBINDING:	// SD-Binding
				subMenu_ = SDbinding.filenames;		// ROMList
				// With fewer than 10 files, ten Rom_0.nes … Rom_9.nes files are created and the
				// list is fetched again before it is drawn.
				if ( subMenu_.length < 10 ) {
					int	i;
					for ( i = 0; i < 10; ++i) {
						SDbinding.createFile( "Rom_" + i + ".nes" );
					}
					SDbinding.getFileNames();
					subMenu_ = SDbinding.filenames;
				}
				menu( allG, "Rom SD", subMenu_, selectSubMenuNo_ );
				break;
			}
			// The strip is drawn into allImg, which neither the game image (224 lines) nor menu()
			// (height - 16) overwrites, so the last message stays visible after messageStr is
			// cleared.
			if( messageStr != null ) {
				// メッセージ表示
				infoG.setColor( Graphics.getColorOfName( Graphics.BLACK ));
				infoG.fillRect( 0, 0, 240, 16 );
				infoG.setColor(Graphics.getColorOfName(Graphics.WHITE));
				infoG.drawString(messageStr,	2,	14 );
				allG.drawImage( infoImg, 0, 224 );
				messageStr = null;
			}
			g.drawImage( allImg, 0, 0);
		} catch( Exception e ) {
			alert	(	"err paint: " + e	);
		}

		if( mode_	!=	MODE_GAME	) {
			g.unlock(true);
		}
	}

	/*
	 * 画面描画にて用いる
	 * タイトル付のメニュー表示
	 */
	private void menu( Graphics g,String title, String []menu,int sel )	{
		// Clears everything except the bottom 16 pixels, leaving the status strip intact.
		g.setFont(DEFAULT_FONT);
		g.setColor(Graphics.getColorOfName(Graphics.BLACK));
		g.fillRect(0 ,0,	getWidth(),	getHeight() - 16);

		g.setColor(Graphics.getColorOfName(Graphics.GRAY));	// title
		g.fillRect(0 ,0,getWidth() ,HEIGHT_LINE);	// タイトル
		g.setColor( Graphics.getColorOfName(Graphics.WHITE));

		g.drawString( title, 3, BASE_LINE );

		for( int i	=	0;i	<	menu.length;i++	)	{
			if(	i	==	sel	)	{
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
				g.fillRect(0,HEIGHT_LINE * ( i + 1 ),getWidth(),HEIGHT_LINE);
				g.setColor(Graphics.getColorOfName(Graphics.BLACK));
			}else{
				g.setColor(Graphics.getColorOfName(Graphics.WHITE));
			}
			// Rows 1-9 are labelled "1:"–"9:", the tenth row "0:" to match the number key that
			// selects it, and any later rows " :".
			String l	=	(	i	<	10	?	(	(	i	+	1	)	%	10	)	+	":"	:	" :"	);
			g.drawString( l + menu[	i	],	10,HEIGHT_LINE * (	i	+	1	)	+	BASE_LINE	);
		}
	}

	/*
	 * キーコンフィグ待ち画面
	 */
	private void keyConfigWindow(Graphics g)	{
		g.setColor(Graphics.getColorOfName(Graphics.BLACK));
		g.fillRect(0 ,0,getWidth(), getHeight() -16 );

		g.setColor(Graphics.getColorOfName(Graphics.WHITE));
		// selectSubMenuNo_ is still the row chosen in the key-config menu, so it indexes both
		// MENU_KEYCON and keyconStr_.
		g.drawString(MENU_KEYCON[selectSubMenuNo_] + " キーに割り当てるボタンを",10,50 );
		g.drawString("押してください。",10,50 + HEIGHT_LINE);
		g.drawString("現在値:"+keyconStr_[selectSubMenuNo_],10,50 + (HEIGHT_LINE * 2));
	}

	/*
	 * トップメニュー項目
	 */
	private void selectMenuRoot()	{
		// Every submenu opens with its first row selected.
		selectSubMenuNo_ = 0;
		switch(	selectMenuNo_ + 1	)	{
		case 1:	//ROM読込
			mode_ = MODE_MENU_ROM;
			repaint();
			break;

		case 2:	//データロード
			mode_ = MODE_MENU_LOAD;
			repaint();
			break;

		case 3:	//データセーブ
			mode_ = MODE_MENU_SAVE;
			repaint();
			break;

		case 4:	//リセット
			if(	confirm(	"リセットしますか？"	)	)	{
				core.request(	NESCore.REQUEST_RESET,	0	);
				mode_ = MODE_GAME;	// ゲーム画面に戻る
				repaint();
			}
			break;

		case 5:	//データGIF出力
			mode_ = MODE_MENU_EXPORT;
			repaint();
			break;

		case 6:	//データGIF読込
			mode_ = MODE_MENU_IMPORT;
			repaint();
			break;

		case 7:	//設定
			mode_ = MODE_MENU_SETTING;
			repaint();
			break;

		case 8:	//キー設定
			mode_ = MODE_MENU_KEYCON;
			repaint();
			break;

		case 9: //	終了
			writeSP();
			IApplication.getCurrentApp().terminate();
			break;

		case 10: //	SD-Binding
			mode_ = MODE_MENU_SDBINDING;

			// The SD file list is fetched only on first entry and then reused.
			if (SDbinding.filenames == null)	SDbinding.getFileNames();
			repaint();
			break;
		}
	}

	/*
	 * 設定項目
	 */
	private void selectMenuSetting()	{

		// The row number is taken before the reset so that each case acts on the chosen setting.
		int menuNo	= selectSubMenuNo_	+	1;
		selectSubMenuNo_ = 0;

		switch( menuNo )	{
		case 1:	//FPS表示 ON/OFF
			fpsOff_	= !fpsOff_;
			writeSP();
			if (fpsOff_)	messageStr	= "";
			else			messageStr = "0fps" + " fs=" + frameSkip_;
			repaint();
			break;

		case 2://frame count
			mode_ = MODE_MENU_FRAME_SKIP;
			repaint();
			break;

		case 3://Sleep
			mode_ = MODE_MENU_SLEEP;
			repaint();
			break;

		case 4://ニューロポインター
			mode_ = MODE_MENU_POINTER;
			repaint();
			break;

		case 5://90°回転
			mode_ = MODE_MENU_FLIP;
			repaint();
			break;

		case 6://前回ROM読込
			startAndLoad_ = !startAndLoad_;
			writeSP();
			// The toggled row stays selected instead of jumping back to row 0.
			selectSubMenuNo_ = menuNo - 1;
			repaint();
			break;
		}
	}

	/*
	 * 選択中のスロットにセーブ
	 */
	private void save()	{
		// The prompt shows the slot number and the slot's current label; the date label is
		// rewritten before the core writes the data.
		if(	confirm(	( selectSubMenuNo_	+	1	)	+	":"	+	saveStr_[selectSubMenuNo_]	+	"\nにセーブしますか？"	)	)	{
			writeSaveDate();
			core.request(	NESCore.REQUEST_SAVE,	selectSubMenuNo_ + 1 );
			mode_ = MODE_GAME;
			repaint();
		}
	}

	/*
	 * Date listの書き替え
	 *	MM/DD(xx) 00:00 ROM名
	 */
	private void writeSaveDate()	{
		Calendar cl = Calendar.getInstance();
		// Calendar months start at 0 and weekdays at 1 (Sunday), hence +1 and -1. The label ends
		// with history entry 0, the most recently loaded ROM.
		saveStr_[ selectSubMenuNo_ ] =	(
				format2char(cl.get(cl.MONTH)	+	1	)	+
				"/"	+	format2char(cl.get(cl.DAY_OF_MONTH))	+	"(" +
				new String[] { "日", "月", "火", "水", "木", "金","土" } [ cl.get( Calendar.DAY_OF_WEEK ) -1]	+
				") "	+	format2char(cl.get(cl.HOUR_OF_DAY)	)	+	":"	+
				format2char(cl.get(cl.MINUTE)	)	+	" "	+	romName_[0]
		);
		writeSP();
	}

	/*
	 * ＳＤからＲＯＭ読込
	 */
	private void loadRomSD()	{
		InputStream in	= null;
		try{
			in	= SDbinding.openInputStream( selectSubMenuNo_ );
			// A non-null mapper means a ROM is already loaded. That core is stopped and replaced
			// by a fresh one instead of loading over it.
			if	( this.core.mapper != null )	{
				System.out.println( "loadRom core reset" );
				this.core.request( NESCore.REQUEST_STOP, 0 );
				// コアを作り直す
				this.core = new NESCore( this );	// new
				this.core.init();
			}
			// 0 means success, -1 not an NES image, -2 a trainer image, and any other value an
			// unsupported mapper.
			int	ret	= this.core.loadROM( in );
			if	( ret == 0 )	{
				System.out.println( "loadRom getFileID" );
				System.gc();
				this.core.reset();
				this.core.start();
				messageStr	= "";
				System.out.println( "loadRom start" );
				this.core.request( NESCore.REQUEST_START, 0 );
				this.mode_ = MODE_GAME;
				repaint();
			} else if	( ret == -1 )	{
					alert( "NESファイルではありません。" );
				}	else if	( ret == -2 )	{
					alert( "ファミコントレーナーはサポートされていません。" );
				}	else	{
					alert( "マッパー " +this.core.mapper_no +"はサポートされていません。" );
				}
		} catch( Exception e ) {
			alert( "err loadRom: " + e );
		} catch( Error e ) {
			alert( "err loadRomError: " + e );
			// Errors are shown and then rethrown, unlike Exceptions, which are only shown.
			throw e;
		} finally {
			try{ in.close(); }	catch( Exception e ) { }
			in	= null; 
		}
	}

	private void loadRom()	{
		SplitterInputStream	in	= null;
		try{
			Vector	v = null;
			// ZIPの場合はZipInputStreamで読み込む
			if ( selectSubMenuNo_ == 0 || selectSubMenuNo_ == NUM_HISTORY ) {
				v = null;
			} else {
				v = readSPFile( selectSubMenuNo_- 1 );
			}
			in	= new SplitterInputStream( v );
			if (in.markSupported()) {
				// Peeks at the first two bytes and rewinds, so a "PK" signature switches to
				// unzipping while a plain ROM is read from its first byte.
				in.mark( 2 );
				byte []b = new byte[ 2 ];
				in.read( b );
				in.reset();
				String ZIPID = new String( b );
				if( ZIPID.equals( "PK" )) {
					in = new ZipInputStream( in );
				}
			}

			if( this.core.mapper != null ) {
				this.core.request( NESCore.REQUEST_STOP, 0   );
				// コアを作り直す
				this.core = new NESCore( this );
				this.core.init();
			}
			int ret = this.core.loadROM( in );
			if( ret == 0 ) {
				System.gc();
				messageStr	= "";
				mode_ = MODE_GAME;
				repaint();
				this.core.reset();
				this.core.start();
				this.core.request( NESCore.REQUEST_START, 0 );

				// ＞＞項目はヒストリに登録しない
				if( selectSubMenuNo_ == 0 ) return;	// OK終了

				// ヒストリの更新
				// 5>4, 4>3, 3>2, 2>1, 1>data0
				{
					// Shifts the entries above the chosen one down by one, then writes the new ROM
					// at 0. Picking row 3 (entry 2) gives last = 2: entry 1 moves to 2 and entry 0
					// to 1, so the chosen ROM moves to the front. "新規" (row 12) gives last = 11,
					// pushing every entry down.
					int last = ( selectSubMenuNo_ - 1 == NUM_HISTORY ) ? ( NUM_HISTORY - 1 ) : ( selectSubMenuNo_ - 1 );
					for( int i = last; i > 0; i--	) {
						writeSPFile( readSPFile( i - 1 ), i );
					}
					writeSPFile( in.getFileID(), 0 );	// 0番に今回のROM
				}

				// ヒストリ名書き替え
				// 5>4, 4>3, 3>2, 2>1, 1>data0
				{
					// Applies the same shift to the names so they stay paired with the segment
					// lists written above.
					int last = ( selectSubMenuNo_ - 1 == NUM_HISTORY ) ? ( NUM_HISTORY - 1 ) : ( selectSubMenuNo_ - 1 );
					for( int i = last; i > 0; i--	) {
						romName_[ i ] = romName_[ i - 1 ];
					}
					romName_[ 0 ] = in.getName();
				} writeSP();
			}	else	{
				switch	( ret )	{
				case -2:	alert( "ファミリートレーナーはサポートされていません。" ); break;
				case -1:	alert( "NESファイルではありません。" );	break;
				default:	alert( "マッパー " +this.core.mapper_no +" はサポートされていません。" );	break;
				}
			}
		} catch( Exception e ) {
			alert( "err loadRom: " + e );
		} catch( Error e ) {
			alert( "err loadRomError: " + e );
			throw e;
		} finally {
			try{ in.close(); }	catch( Exception e ) { }
			in	= null; 
		}
	}

	/*
	 * ＧＩＦ保存処理
	 */
	private void exportGIF() {
		DataInputStream	in	= null;
		// ＧＩＦフッター２Byte
		byte	GIF_FOOTER[] = { 0x00,0x3b };
		try{
			// 読み込み開始
			byte b[]	= new byte[ SIZE_SAVE ];
			in = createDataInputStream( this.selectSubMenuNo_	+	1 );
			in.read(b);

			// GIFにコピー
			int nblock	= b.length / EXPORT_BLOCK_SIZE;
			int	nremain	= b.length % EXPORT_BLOCK_SIZE;
			boolean	fRemain	= (nremain != 0);
			int eos_size	= (fRemain) ? 1 : 0;

			byte val[]	= new byte[ GIF_HEADER.length	+
				b.length + nblock + eos_size + GIF_FOOTER.length ];
			System.arraycopy( GIF_HEADER,0,val,0,GIF_HEADER.length );

			int	dst	= GIF_HEADER.length;
			int	src	= 0;
			for	( int i	= 0;i	<	nblock;i++ ) {
				// Each sub-block starts with its own length byte.
				val[ dst ] = (byte)EXPORT_BLOCK_SIZE;
				dst++;
				System.arraycopy( b,src,val,dst,EXPORT_BLOCK_SIZE );
				dst	+=	EXPORT_BLOCK_SIZE;
				src	+=	EXPORT_BLOCK_SIZE;
			}
			if	( fRemain )	{
				val[ dst ] = (byte)nremain;
				dst++;
				System.arraycopy( b,src,val,dst,nremain );
				dst	+=	nremain;
				src	+=	nremain;
			}

			// ＧＩＦフッター
			System.arraycopy( GIF_FOOTER,0,val,dst,GIF_FOOTER.length );

			// The assembled bytes are loaded as a media image and added to the phone's image
			// store; the image is released in the same order it was taken.
			MediaImage im = MediaManager.getImage( val );
			im.use();
			ImageStore.addEntry( im );
			im.unuse();
			im.dispose();	
		} catch( Exception e ){
			alert( "err exportGIF: " + e );
		} finally {
			try{ in.close(); }	catch( Exception e ) { }
			in	= null; 
		}
		// Returns to the root menu whether or not the export succeeded.
		mode_ = MODE_MENU_ROOT;
		repaint();
	}

	/*
	 * ＧＩＦ読み込み
	 */
	private void importGIF()	{
		InputStream	in		= null;
		DataOutputStream	out		= null;
		try{
			ImageStore is = null;
			// A null entry means the user cancelled the picker, and nothing is changed.
			if( ( is = ImageStore.selectEntry() ) == null ) return;	// キャンセルされた
			in = is.getInputStream();

			// GIFヘッダ 6Byte読み込み
			byte b[]	= new byte[6];
			in.read( b );

			if( !( new String( b )).equals( "GIF89a" )) {	// GIF check
				alert( "not GIF" );
				return;
			}

			// ヘッダの残りを読み飛ばす
			in.skip( GIF_HEADER.length - 6 );
			int	more	= in.available();
			b	= new byte[ SIZE_SAVE ];

			int dst	= 0;
			boolean	isTerminate	= false;
			while( !isTerminate ) {
				int len	= in.read();
				// The first sub-block shorter than 255 bytes is treated as the last; exportGIF
				// always ends with one such block, of 30 bytes for a 24000-byte save.
				if( len != EXPORT_BLOCK_SIZE ) isTerminate = true;
				byte	src[]	= new byte[ len ];
				in.read( src );				// ブロック長分読み込み
				if( ( dst + len ) > b.length ) {	// 一応エラーチェック
					alert( "length is over:" + more );
					return;
				}
				System.arraycopy( src, 0, b, dst, len );
				dst += len;
			}

			// Write to the file
			out = createDataOutputStream( this.selectSubMenuNo_ + 1 );
			// The whole 24000-byte buffer is written; bytes not filled from the image stay zero.
			out.write(b,0,b.length);
			out.close();

			writeSaveDate();	// 日付
		}
		catch( Exception e ) {
			alert( "err importGIF: " + e );
		} finally {
			try{
				in.close();
				in	= null;
				out.close();
				out = null;
			} catch( Exception e ) {
			}
		}
		this.mode_ = MODE_MENU_ROOT;
		repaint();
	}

	/*
	 * キーセット
	 */
	private void keyConfigSet(int keycode)	{
		// The MENU soft key cancels without binding.
		if (keycode != 21) {
			// Checks both the start of the string and ",code," so that code 2 in "12,3," does not
			// count as bound. Each entry is limited to five keys, the width readJoyPadBit handles.
			if (!keyconStr_[selectSubMenuNo_].startsWith(keycode+",")
					&& keyconStr_[selectSubMenuNo_].indexOf(","+keycode+",") < 0
					&& keyConfig_[selectSubMenuNo_].length < 5 ) {
				// 新規keyで、割り当て済みで無いときにキーを書き込む。
				// 1ボタンに割り当てられるのは最大5キー。また解除などはしない。
				keyconStr_[selectSubMenuNo_] += keycode + ",";
				keyStr2Vector( selectSubMenuNo_);
				writeSP();
			}
		}
		mode_ = MODE_MENU_KEYCON;
		repaint();
	}

	/*
	 * ROM履歴のファイルID一覧を読み込む
	 * fileNo  :履歴番号
	 */
	private Vector readSPFile(int fileNo)	{
		DataInputStream	in	= null;
		try{

			in = Connector.openDataInputStream(
					"scratchpad:///0;pos=" +
					( SIZE_SAVE * NUM_SAVE + ( SIZE_1ROM_LIST *	fileNo )) +
			",length=" + SIZE_1ROM_LIST );	// length

			// A count above 20 would not fit the 84-byte entry, so such an entry is refused and
			// null is returned.
			int n	= in.readInt();
			if( n > NUM_1ROM_LIST ) {
				alert( "err 分割数が多すぎて履歴読込できません : " + n );
				return null;
			}

			Vector	v	= new Vector();

			for( int i	= 0;	i < n;	++i ) {
				v.addElement( new Integer( in.readInt())); // 順番に入れる
			}
			return	v;
		} catch( Exception e ) {
			alert( "err readSPFile: " + e );
		} finally {
			try{ in.close(); }	catch( Exception e ) { }
			in	= null; 
		}
		return	null;
	}

	private void writeSPFile( Vector vt, int fileNo )	{
		// A null list is stored as an empty entry with count 0.
		if( vt == null ) vt = new Vector();

		if( vt.size() > NUM_1ROM_LIST ) {
			alert( "err 分割数が多すぎて履歴保存できません : " + vt.size() );
			return;
		}
		DataOutputStream	out	= null;
		try{
			out = Connector.openDataOutputStream(
					"scratchpad:///0;pos=" +
					( SIZE_SAVE * NUM_SAVE
					+	SIZE_1ROM_LIST *	fileNo	) +
			",length=" + SIZE_1ROM_LIST );

			// write to sp
			out.writeInt( vt.size());
			for( int i	= 0;i < vt.size();i++ ) {
				// Each element is unboxed from Integer as it is written.
				out.writeInt((Integer) vt.elementAt(i));
			}
		} catch( Exception e ) {
			alert( "err writeSPFile: " + e );
		} finally {
			try{ out.close(); }	catch( Exception e ) { }
			out	= null; 
		}
	}

	// -------------------------------------------------------------------------
	//		設定関係
	// -------------------------------------------------------------------------
	private void readSP()	{
		DataInputStream	in	= null;
		DataOutputStream	out	= null;
		try{
			in = Connector.openDataInputStream(
					"scratchpad:///0;pos=" +
					( SIZE_SAVE * NUM_SAVE + SIZE_1ROM_LIST * NUM_HISTORY ) + ",length=" + SIZE_SP_SETTING );

			int ver	= in.readInt();
			// A missing or older record, such as an all-zero scratchpad, does not match VERSION.
			// The history lists and settings are then zeroed, the version is written, and the
			// stream is reopened past it so the reads below see zeros.
			if( ver != VERSION ) {
				in.close();
				in	= null;
				// 履歴と設定の領域をクリア
				out = Connector.openDataOutputStream(
						"scratchpad:///0;pos=" +
						( SIZE_SAVE * NUM_SAVE ) + ",length=" +
						( SIZE_1ROM_LIST * NUM_HISTORY + SIZE_SP_SETTING )) ;

				byte b[] = new byte[ SIZE_1ROM_LIST * NUM_HISTORY + SIZE_SP_SETTING	];
				for( int i = 0; i < b.length; ++ i ) {
					b[ i ] = 0;	// 初期化
				}
				out.write(b);
				out.close();
				out	= null; 

				// バージョンを書き込む
				out	= Connector.openDataOutputStream( "scratchpad:///0;pos=" +
				( SIZE_SAVE * NUM_SAVE + SIZE_1ROM_LIST * NUM_HISTORY ) + ",length=" + SIZE_SP_SETTING );
				out.writeInt( VERSION );
				out.close();
				out = null;

				// 読み直す
				in = Connector.openDataInputStream(
						"scratchpad:///0;pos=" +
						( SIZE_SAVE * NUM_SAVE + SIZE_1ROM_LIST * NUM_HISTORY ) + ",length=" + SIZE_SP_SETTING );
				in.readInt();
			}
			// The field order here must match writeSP exactly: version, frame skip, fps flag,
			// 3×35-byte slot labels, 12×35-byte ROM names, 12×20-byte key strings, then sleep,
			// pointer sensitivity, rotation and the autoload flag.
			frameSkip_ = in.readInt();

			fpsOff_ = in.readBoolean();

			byte b[] = new byte[ SIZE_SAVE_NAME ];
			for( int i = 0; i < NUM_SAVE; ++ i ) {
				in.read(b);
				// A zero first byte marks an empty field; otherwise the 35 bytes, including
				// writeSP's trailing space padding, become the string.
				saveStr_[i] = ( b[ 0 ] == 0 ? "" : new String( b ));
			}

			b = new byte[ SIZE_SAVE_NAME ];
			for( int i = 0; i < NUM_HISTORY; ++ i ) {
				in.read(b);
				romName_[i] = ( b[ 0 ] == 0 ? "" : new String( b ));
			}

			b = new byte[20];	// 4byte*5=20 保持キー最大値5を確保
			for ( int i = 0; i < keyconStr_.length; ++ i ) {
				in.read(b);
				// Key strings are trimmed so the padding spaces do not follow the last comma.
				keyconStr_[i] = ( b[ 0 ] == 0 ? "" : new String( b ).trim());
				keyStr2Vector( i );
			}
			sleep_ = in.readInt();
			pointerSense_ = in.readInt();
			flipMode_ = in.readInt();
			startAndLoad_ = in.readBoolean();

			// 値修正
			if( frameSkip_ == 0 ) frameSkip_ = 5;
			if(( sleep_ < 0 ) || ( sleep_ > 300 )) sleep_ = 0;
			if(( pointerSense_ < 0 ) || ( pointerSense_ > 300 )) pointerSense_ = 0;

			// Defaults are applied when the first binding is empty, which is the case after a
			// version reset or a key-config reset.
			if( keyconStr_[0].equals( "" ) ) {	// 1つもないときは存在してない
				// キーコンフィグの初期化
				keyconStr_ = new String[] {
					"3,20,","2,22,","5,","6,","17,","19,","16,","18,","0,","8,","1,","4,"
				};
				for ( int i = 0; i < keyConfig_.length; ++ i ) {
					keyStr2Vector( i );
				}
				in.close();
				writeSP();
			}

		}	catch( Exception e ) {
			alert( "err readSP: " + e );
		} finally {
			try{
				in.close();
				in	= null; 
				out.close();
				out	= null; 
			}	catch( Exception e ) { }
		}
	}

	/*
	 *	設定を更新した後に書く
	 */
	private void writeSP()	{
		DataOutputStream	out	= null;
		try{
			out	= Connector.openDataOutputStream(
					"scratchpad:///0;pos=" +
					( SIZE_SAVE * NUM_SAVE + SIZE_1ROM_LIST * NUM_HISTORY ) + ",length=" + SIZE_SP_SETTING );

			out.writeInt( VERSION );
			out.writeInt( frameSkip_ );
			out.writeBoolean( fpsOff_ );

			for( int i	= 0;	i < NUM_SAVE;	++i )	{
				// formatSpace pads or cuts every field to its fixed byte width so each later field
				// lands at the offset readSP expects.
				out.write( formatSpace( saveStr_[i], SIZE_SAVE_NAME ).getBytes());
			}
			for( int i	= 0;	i < NUM_HISTORY;	++i )	{
				out.write( formatSpace( romName_[i], SIZE_SAVE_NAME).getBytes());
			}
			for ( int i = 0; i < keyconStr_.length; ++i )	{
				// 20 bytes per key string, the same buffer size readSP reads.
				out.write( formatSpace( keyconStr_[i], 5 * 4).getBytes());
			}
			out.writeInt( sleep_ );
			out.writeInt( pointerSense_ );
			out.writeInt( flipMode_ );
			out.writeBoolean( startAndLoad_ );
		} catch( Exception e ) {
			alert( "err writeSP: " + e );
		} finally {
			try{ out.close(); }	catch( Exception e ) { }
			out	= null; 
		}
	}

	public void alert( String str ) {
		System.out.println( str );
		// Besides the dialog, the message strip is cleared so an old message is not left on screen
		// behind it.
		Dialog dialog = new Dialog( Dialog.DIALOG_ERROR, "エラー！" );
		dialog.setText(str);
		dialog.show();
		messageStr	= "";
	}
	private boolean confirm( String str )	{
		Dialog dialog = new Dialog( Dialog.DIALOG_YESNO, "確認" );
		dialog.setText(str);
		// True only when YES is pressed.
		boolean	value	= dialog.show() == Dialog.BUTTON_YES;
		messageStr	= "";
		return	value;

	}

	// -------------------------------------------------------------------------
	//文字関係メソッド
	// -------------------------------------------------------------------------
	/*
	 * (no+adder)をnumで循環させる
	 */
	private int incNo( int no, int adder, int num ) {
		// Adding num first keeps the result non-negative: no = 0, adder = -1, num = 10 gives 9.
		return	(	(	no	+	adder) + num) % num;
	}

	/*
	 * 1→01 のように2桁にする
	 */
	private	String	format2char( int i )	{
		// Pads only to two digits: 5 gives "05" and 12 stays "12".
		String s	= String.valueOf( i );
		while (s.length()	<	2)				s	=	"0"	+	s;
		return s;
	}

	/*
	 * 少なければ半角スペース追加
	 */
	private String formatSpace( String str,int len )	{
		String	buf	= str;
		// Cuts or pads with spaces to len bytes, measured with getBytes, so the string fills its
		// fixed slot in the settings layout.
		while( buf.getBytes().length > len )
			buf	= buf.substring(0,buf.length() - 1);
		while( buf.getBytes().length < len )
			buf	= buf.concat( " " );

		return	buf;
	}

	/*
	 * ＣＳＶ形式(",")のキー文字列をkeyConfig_の配列へ変換
	 */
	private void keyStr2Vector( int arrayNo )		{
		int	pt1 = 0, pt2 = 0;

		Vector	vt	= new	Vector();
		// Splits on commas and parses each piece. "3,20," yields [3, 20]; text after the last
		// comma is ignored, so each code needs a trailing comma.
		while ((pt2 = keyconStr_[ arrayNo].indexOf(",",pt1)) != -1)	{
			vt.addElement(Integer.valueOf(keyconStr_[ arrayNo].substring(pt1, pt2)));
			pt1	=	pt2 + 1;
		}
		// The array is replaced, not resized, so readers see either the old or the new binding
		// list.
		keyConfig_[ arrayNo] = new int[ vt.size()];
		for( int i = 0; i < vt.size(); ++ i ) {
			keyConfig_[ arrayNo][ i] = (Integer)vt.elementAt( i );
		}
	}
}
