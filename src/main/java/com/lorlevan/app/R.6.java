package com.lorlevan.app;

// This file is an excerpt of the R class. It shows only the nested anim resource
// identifier constants, which are the animation ids the application refers to.
public final class R {

	public static final class anim {
		public static final int anim_activity_close=0x7f040000;
		public static final int anim_activity_open=0x7f040001;
		public static final int anim_alarm=0x7f040002;
		public static final int anim_alpha=0x7f040003;
		public static final int anim_bigcircle_set=0x7f040004;
		public static final int anim_maskscale=0x7f040005;
		public static final int anim_middlecircle_rotate=0x7f040006;
		public static final int anim_rotate=0x7f040007;
		public static final int anim_smallcircle_rotate = 0x7f040008;
		public static final int begin_animation = 0x7f040009;
		public static final int btn_hide=0x7f04000a;
		public static final int btn_show=0x7f04000b;
		public static final int dialog_enter_anim=0x7f04000c;
		public static final int dialog_exit_anim=0x7f04000d;
		public static final int loading_rotate=0x7f04000e;
		public static final int push_bottom_in=0x7f04000f;
		public static final int push_bottom_out=0x7f040010;
		public static final int slide_left_in=0x7f040011;
		public static final int slide_left_out=0x7f040012;
		public static final int slide_right_in=0x7f040013;
		public static final int slide_right_out=0x7f040014;
		public static final int zoommin=0x7f040015;
		public static final int zoomout=0x7f040016;
	}
}
