/*
 * Builds a settings panel for a gallery animation and defines the settings object it produces,
 * stores and serializes. GalConfig stacks a list of preset configurations, a "custom" row, an
 * editor for individual values and that editor's close/confirm buttons, and toggle switches
 * between the preset list and the editor. Both paths end in OnGalConfigArguSelected.onSelected
 * with a GalConfigArgu. A GalConfigArgu can write itself as a URL query fragment and can save or
 * restore itself through Common storage for a user. The static parse rebuilds one from a key/value
 * map, either from a preset name or from the keys getUrlArgu writes.
 */
package torsalor.up.apps.gallery;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.HashMap;

import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpNumberInput;
import torsalor.up.standard.widget.UpPercentageInput;
import torsalor.up.standard.widget.UpToggleInput;
import torsalor.up.storage.Common;
import torsalor.up.user.User;
import torsalor.up.widget.ImageButton;

/**
 * Children are added in a fixed order: preset list, custom row, editor, editor buttons. Only the
 * custom row is visible in both modes, so it acts as the switch between them.
 */
public class GalConfig extends LinearLayout {
	
	/**
	 * These three children are kept as fields because toggle changes their visibility long after
	 * the constructor's locals are gone.
	 */
	private final GalArguPredefined predefined;
	private final GalArguCustom custom;
	private final LinearLayout customButtons;
	
	public GalConfig(final Context context, final GalConfigArgu argu, final OnGalConfigArguSelected onSelected) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(VERTICAL);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Preset rows call onSelected directly; picking a preset neither switches mode nor hides
		// this panel.
		predefined = new GalArguPredefined(context, onSelected);
		
		// argu seeds the editor's starting values and must be non-null, since every editor input
		// reads a field from it during construction.
		custom = new GalArguCustom(context, argu);
		// The custom row calls toggle, so tapping it again while the editor is open returns to the
		// preset list.
		final UpLineLayout lineCustom = new UpLineLayout(context, null, context.getString(R.string.gal_config_custom), R.drawable.next, new Runnable() {
			@Override
			public void run() {
				GalConfig.this.toggle();
			}
		});
		
		customButtons = new LinearLayout(context);
		customButtons.setBackgroundColor(Color.TRANSPARENT);
		customButtons.setOrientation(HORIZONTAL);
		customButtons.setGravity(Gravity.RIGHT);
		customButtons.setPadding(0, (int)UpActivity.scale(10), 0, 0);
		final int buttonSize = (int)UpActivity.scale(48);
		// Close hides any soft keyboard open on this window, then toggles back to the preset list.
		// Edited values stay in the widgets and reappear the next time the editor opens.
		final ImageButton customClose = new torsalor.up.widget.ImageButton(context, R.drawable.close, new Runnable() {
			@Override
			public void run() {
				final InputMethodManager imm = (InputMethodManager)GalConfig.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(GalConfig.this.getWindowToken(), 0);
				GalConfig.this.toggle();
			}
		});
		customButtons.addView(customClose, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		// Confirm builds a new settings object from the current widget values and hands it to
		// onSelected, but does not toggle, so the editor stays visible afterwards.
		final ImageButton customConfirm = new torsalor.up.widget.ImageButton(context, R.drawable.confirm, new Runnable() {
			@Override
			public void run() {
				final InputMethodManager imm = (InputMethodManager)GalConfig.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(GalConfig.this.getWindowToken(), 0);
				onSelected.onSelected(custom.getArgu());
			}
		});
		customButtons.addView(customConfirm, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		
		// The editor and its buttons start hidden, so the panel always opens on the preset list.
		custom.setVisibility(View.GONE);
		customButtons.setVisibility(View.GONE);
		
		addView(predefined, params);
		addView(lineCustom, params);
		addView(custom, params);
		addView(customButtons, params);
		
		// A clickable view consumes touch events, so taps on empty parts of this panel are not
		// passed to views behind it.
		this.setClickable(true);
	}
	
	/**
	 * Uses the editor's visibility as the only mode flag. The editor and its buttons are always
	 * shown or hidden together, and the preset list always takes the opposite state.
	 */
	public void toggle() {
		if (custom.getVisibility() == View.GONE) {
			predefined.setVisibility(View.GONE);
			custom.setVisibility(View.VISIBLE);
			customButtons.setVisibility(View.VISIBLE);
		} else {
			custom.setVisibility(View.GONE);
			customButtons.setVisibility(View.GONE);
			predefined.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Editor made of three rows of inputs, each separated by a line. getArgu reads the rows back
	 * into a fresh settings object.
	 */
	public static class GalArguCustom extends LinearLayout {
		
		/**
		 * Inner, non-static class: it uses the enclosing editor's context and padding fields, so
		 * it can only be built after those are set.
		 */
		public class RotationInput extends LinearLayout {
			
			public final UpNumberInput rotationX;
			public final UpNumberInput rotationY;
			public final UpNumberInput rotationZ;
			public final UpNumberInput zoom;
			
			public RotationInput(final GalConfigArgu argu) {
				super(context);
				this.setOrientation(HORIZONTAL);
				this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				this.setBackgroundColor(Color.TRANSPARENT);
				this.setPadding(paddingH, paddingV, paddingH, paddingV);
				
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Rotation inputs get bounds of -180 to 180 and distance gets -400 to 400; the
				// preset values below all fall within these bounds.
				rotationX = new UpNumberInput(context, context.getString(R.string.rotation_x), argu.rotationX, -180, 180);
				rotationY = new UpNumberInput(context, context.getString(R.string.rotation_y), argu.rotationY, -180, 180);
				rotationZ = new UpNumberInput(context, context.getString(R.string.rotation_z), argu.rotationZ, -180, 180);
				zoom = new UpNumberInput(context, context.getString(R.string.distance), argu.zoom, -400, 400);
				addView(rotationX, params);
				addView(rotationY, params);
				addView(rotationZ, params);
				addView(zoom);
			}
			
			/**
			 * Returns the widget's current value rather than the starting value from argu; getArgu
			 * relies on this to pick up edits.
			 */
			public int x() {
				return rotationX.value;
			}
			
			public int y() {
				return rotationY.value;
			}
			
			public int z() {
				return rotationZ.value;
			}
			
			public int zoom() {
				return zoom.value;
			}
			
		}
		
		/**
		 * Width and height are fractions with bounds 0.1 to 1.0. Spacing may be negative, with
		 * bounds -0.5 to 0.5.
		 */
		public class SizeInput extends LinearLayout {
			
			public final UpPercentageInput width;
			public final UpPercentageInput height;
			public final UpPercentageInput spacing;
			public final UpToggleInput.ToggleBox reflect;
			
			public SizeInput(final GalConfigArgu argu) {
				super(context);
				this.setOrientation(HORIZONTAL);
				this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				this.setBackgroundColor(Color.TRANSPARENT);
				this.setPadding(paddingH, paddingV, paddingH, paddingV);
				
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				width = new UpPercentageInput(context, context.getString(R.string.width), argu.width, 0.1f, 1.0f);
				height = new UpPercentageInput(context, context.getString(R.string.height), argu.height, 0.1f, 1.0f);
				spacing = new UpPercentageInput(context, context.getString(R.string.spacing), argu.spacing, -0.5f, 0.5f);
				final int reflectColor = Color.parseColor("#FF8040");
				reflect = new UpToggleInput.ToggleBox(context, reflectColor, argu.reflect, context.getString(R.string.reflect), context.getString(R.string.noreflect));
				addView(width, params);
				addView(height, params);
				addView(spacing, params);
				addView(reflect);
			}
			
			public float width() {
				return width.value();
			}
			
			public float height() {
				return height.value();
			}
			
			public float spacing() {
				return spacing.value();
			}
			
			/**
			 * Reads the toggle box's current state, which starts from argu.reflect.
			 */
			public boolean reflect() {
				return reflect.isTrue();
			}
			
		}
		
		/**
		 * Each toggle shows the same yes/no labels. A "yes" here becomes a symmetry flag of true
		 * in the settings object.
		 */
		public class SymmetryInput extends LinearLayout {
			
			public final UpToggleInput symmetryX;
			public final UpToggleInput symmetryY;
			public final UpToggleInput symmetryZ;
			public final UpToggleInput symmetryZoom;
			
			public SymmetryInput(final GalConfigArgu argu) {
				super(context);
				this.setOrientation(HORIZONTAL);
				this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				this.setBackgroundColor(Color.TRANSPARENT);
				this.setPadding(paddingH, paddingV, paddingH, paddingV);
				
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				final String yes = context.getString(R.string.yes);
				final String no = context.getString(R.string.no);
				symmetryX = new UpToggleInput(context, context.getString(R.string.symmetry_x), argu.symmetryX, yes, no);
				symmetryY = new UpToggleInput(context, context.getString(R.string.symmetry_y), argu.symmetryY, yes, no);
				symmetryZ = new UpToggleInput(context, context.getString(R.string.symmetry_z), argu.symmetryZ, yes, no);
				symmetryZoom = new UpToggleInput(context, context.getString(R.string.symmetry_distance), argu.symmetryZoom, yes, no);
				addView(symmetryX, params);
				addView(symmetryY, params);
				addView(symmetryZ, params);
				addView(symmetryZoom);
			}
			
			/**
			 * The four getters map one-to-one onto symmetryX, symmetryY, symmetryZ and
			 * symmetryZoom in getArgu.
			 */
			public boolean x() {
				return symmetryX.isTrue();
			}
			
			public boolean y() {
				return symmetryY.isTrue();
			}
			
			public boolean z() {
				return symmetryZ.isTrue();
			}
			
			public boolean zoom() {
				return symmetryZoom.isTrue();
			}
			
		}
		
		/**
		 * Instance field initializers run after super() and before the constructor body, so these
		 * values are ready when the row constructors read them.
		 */
		int paddingH = (int)UpActivity.scale(15);
		int paddingV = (int)UpActivity.scale(15);
		
		private final Context context;
		private final SizeInput size;
		private final RotationInput rotation;
		private final SymmetryInput symmetry;
		
		public GalArguCustom(final Context context, final GalConfigArgu argu) {
			super(context);
			// context must be assigned before the three rows are built on the next lines, because
			// their constructors call context.getString.
			this.context = context;
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(VERTICAL);
			
			size = new SizeInput(argu);
			rotation = new RotationInput(argu);
			symmetry = new SymmetryInput(argu);
			
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Separator lines go above, between and below the three rows.
			addView(new UpLine(context));
			addView(size, params);
			addView(new UpLine(context));
			addView(rotation, params);
			addView(new UpLine(context));
			addView(symmetry, params);
			addView(new UpLine(context));
		}
		
		/**
		 * Returns a plain GalConfigArgu rather than a preset subclass, so its getName always gives
		 * the custom label. Each call creates a new object, so later edits do not change one
		 * already passed to onSelected.
		 */
		public GalConfigArgu getArgu() {
			final GalConfigArgu rtn = new GalConfigArgu();
			rtn.width = size.width();
			rtn.height = size.height();
			rtn.spacing = size.spacing();
			rtn.reflect = size.reflect();
			rtn.rotationX = rotation.x();
			rtn.symmetryX = symmetry.x();
			rtn.rotationY = rotation.y();
			rtn.symmetryY = symmetry.y();
			rtn.rotationZ = rotation.z();
			rtn.symmetryZ = symmetry.z();
			rtn.zoom = rotation.zoom();
			rtn.symmetryZoom = symmetry.zoom();
			return rtn;
		}
		
	}
	
	/**
	 * Lists eight presets in a fixed order, each row followed by a separator, and each row reports
	 * its own preset.
	 */
	public static class GalArguPredefined extends LinearLayout {
		
		public GalArguPredefined(final Context context, final OnGalConfigArguSelected onSelected) {
			super(context);
			// Each preset object is created once here and the same instance is passed on every tap
			// of its row, so a listener that changes it changes what later taps deliver.
			final GalConfigArgu pingPuZhiXuArgu = new GalConfigArgu_PingPuZhiXu();
			final GalConfigArgu yiXingHuanYingArgu = new GalConfigArgu_YiXingHuanYing();
			final GalConfigArgu zuiBaXianArgu = new GalConfigArgu_ZuiBaXian();
			final GalConfigArgu yiJinJingArgu = new GalConfigArgu_YiJinJing();
			final GalConfigArgu huHuaLingArgu = new GalConfigArgu_HuHuaLing();
			final GalConfigArgu raoZhiRouArgu = new GalConfigArgu_RaoZhiRou();
			final GalConfigArgu kongQueLingArgu = new GalConfigArgu_KongQueLing();
			final GalConfigArgu zheMeiShouArgu = new GalConfigArgu_ZheMeiShou();
			
			final UpLineLayout pingPuZhiXuLine = new UpLineLayout(context, null, pingPuZhiXuArgu.getName(context), R.drawable.next, new Runnable() {
				@Override
				public void run() {
					onSelected.onSelected(pingPuZhiXuArgu);
				}
			});
			final UpLineLayout yiXingHuanYingLine = new UpLineLayout(context, null, yiXingHuanYingArgu.getName(context), R.drawable.next, new Runnable() {
				@Override
				public void run() {
					onSelected.onSelected(yiXingHuanYingArgu);
				}
			});
			final UpLineLayout zuiBaXianLine = new UpLineLayout(context, null, zuiBaXianArgu.getName(context), R.drawable.next, new Runnable() {
				@Override
				public void run() {
					onSelected.onSelected(zuiBaXianArgu);
				}
			});
			final UpLineLayout yiJinJingLine = new UpLineLayout(context, null, yiJinJingArgu.getName(context), R.drawable.next, new Runnable() {
				@Override
				public void run() {
					onSelected.onSelected(yiJinJingArgu);
				}
			});
			final UpLineLayout huHuaLingLine = new UpLineLayout(context, null, huHuaLingArgu.getName(context), R.drawable.next, new Runnable() {
				@Override
				public void run() {
					onSelected.onSelected(huHuaLingArgu);
				}
			});
			final UpLineLayout raoZhiRouLine = new UpLineLayout(context, null, raoZhiRouArgu.getName(context), R.drawable.next, new Runnable() {
				@Override
				public void run() {
					onSelected.onSelected(raoZhiRouArgu);
				}
			});
			final UpLineLayout kongQueLingLine = new UpLineLayout(context, null, kongQueLingArgu.getName(context), R.drawable.next, new Runnable() {
				@Override
				public void run() {
					onSelected.onSelected(kongQueLingArgu);
				}
			});
			final UpLineLayout zheMeiShouLine = new UpLineLayout(context, null, zheMeiShouArgu.getName(context), R.drawable.next, new Runnable() {
				@Override
				public void run() {
					onSelected.onSelected(zheMeiShouArgu);
				}
			});
			
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(VERTICAL);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(pingPuZhiXuLine, params);
			addView(new UpLine(context));
			addView(yiXingHuanYingLine, params);
			addView(new UpLine(context));
			addView(zuiBaXianLine, params);
			addView(new UpLine(context));
			addView(yiJinJingLine, params);
			addView(new UpLine(context));
			addView(huHuaLingLine, params);
			addView(new UpLine(context));
			addView(raoZhiRouLine, params);
			addView(new UpLine(context));
			addView(kongQueLingLine, params);
			addView(new UpLine(context));
			addView(zheMeiShouLine, params);
			addView(new UpLine(context));
		}
		
	}
	
	/**
	 * The field defaults are exactly what the PingPuZhiXu preset uses, since that subclass sets
	 * nothing. parse also falls back to these defaults for unknown names or missing keys.
	 */
	public static class GalConfigArgu {
		
		/**
		 * save and restore both build Common with the same user and this key, so they address the
		 * same stored entry.
		 */
		public static String KEY = "GalConfigArgu";
		
		/**
		 * Fields are package-private so that parse, the preset subclasses and the editor's getArgu
		 * can set them directly.
		 */
		float width = 1.0f;
		float height = 1.0f;
		float spacing = 0;
		boolean reflect = true;
		int zoom = 0;
		boolean symmetryZoom = true;
		int rotationX = 0;
		boolean symmetryX = true;
		int rotationY = 0;
		boolean symmetryY = true;
		int rotationZ = 0;
		boolean symmetryZ = true;
		
		/**
		 * Every piece starts with "&", so the result is meant to be appended to an existing query.
		 * With the defaults it yields
		 * &width=1.0&height=1.0&spacing=0.0&reflect=1&galleryAnimation=rotation:0 0
		 * 0;rotation-reverse:false false false;zoom:0;zoom-reverse:true; and the float 0 prints as
		 * 0.0.
		 */
		public String getUrlArgu() {
			String rtn = "";
			rtn += "&width=" + width;
			rtn += "&height=" + height;
			rtn += "&spacing=" + spacing;
			// reflect is written as 1 or 0; parse reads any value other than "0" as true.
			rtn += "&reflect=" + (reflect ? 1 : 0);
			rtn += "&galleryAnimation=" + getAnimationStyle();
			return rtn;
		}
		
		/**
		 * Writes semicolon-separated name:value pairs, with space-separated values for the three
		 * axes. The rotation-reverse values are the negated symmetry flags, while zoom-reverse
		 * carries symmetryZoom unchanged; parse undoes each rule accordingly.
		 */
		private String getAnimationStyle() {
			String rtn = "";
			rtn += "rotation:";
			rtn += rotationX;
			rtn += " " + rotationY;
			rtn += " " + rotationZ;
			rtn += ";";
			rtn += "rotation-reverse:";
			rtn += symmetryX ? "false" : "true";
			rtn += " " + (symmetryY ? "false" : "true");
			rtn += " " + (symmetryZ ? "false" : "true");
			rtn += ";";
			rtn += "zoom:";
			rtn += zoom;
			rtn += ";";
			rtn += "zoom-reverse:";
			rtn += symmetryZoom ? "true" : "false";
			rtn += ";";
			
			return rtn;
		}
		
		/**
		 * This label marks the custom configuration; the preset subclasses override it. parse
		 * compares incoming names with these same strings.
		 */
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_custom);
		}
		
		/**
		 * Fields go to the Common slots a to l in a fixed mapping: e holds zoom, f to h hold
		 * rotations X/Y/Z, and i to l hold symmetryZoom and symmetryX/Y/Z. restore must read the
		 * same slots. Booleans are stored as the words true/false. Returns this so calls can be
		 * chained.
		 */
		public GalConfigArgu save(final Context context, final User user) {
			final Common item = new Common(user, KEY);
			item.a = String.valueOf(width);
			item.b = String.valueOf(height);
			item.c = String.valueOf(spacing);
			item.d = reflect ? "true" : "false";
			item.e = String.valueOf(zoom);
			item.f = String.valueOf(rotationX);
			item.g = String.valueOf(rotationY);
			item.h = String.valueOf(rotationZ);
			item.i = symmetryZoom ? "true" : "false";
			item.j = symmetryX ? "true" : "false";
			item.k = symmetryY ? "true" : "false";
			item.l = symmetryZ ? "true" : "false";
			item.update();
			return this;
		}
		
		/**
		 * Numeric fields pass their current value as the second argument to the Utilities getters,
		 * so calling restore on a default or preset object supplies the starting values.
		 */
		public GalConfigArgu restore(final Context context, final User user) {
			final Common item = new Common(user, KEY);
			item.query();
			width = Utilities.getFloat(item.a, width);
			height = Utilities.getFloat(item.b, height);
			spacing = Utilities.getFloat(item.c, spacing);
			// Any stored text other than "false" (in any case) yields true, so only an explicit
			// false turns the flag off.
			reflect = !item.d.equalsIgnoreCase("false");
			zoom = Utilities.getInt(item.e, zoom);
			rotationX = Utilities.getInt(item.f, rotationX);
			rotationY = Utilities.getInt(item.g, rotationY);
			rotationZ = Utilities.getInt(item.h, rotationZ);
			symmetryZoom = !item.i.equalsIgnoreCase("false");
			symmetryX = !item.j.equalsIgnoreCase("false");
			symmetryY = !item.k.equalsIgnoreCase("false");
			symmetryZ = !item.l.equalsIgnoreCase("false");
			return this;
		}
		
	}
	
	/**
	 * Each preset only overrides field values in its constructor and its display name; behaviour
	 * is inherited unchanged.
	 */
	public final static class GalConfigArgu_HuHuaLing extends GalConfigArgu {
		public GalConfigArgu_HuHuaLing() {
			width = 0.6f;
			height = 0.6f;
			spacing = -0.2f;
			reflect = true;
			
			rotationX = 0;
			symmetryX = true;
			rotationY = 60;
			symmetryY = true;
			rotationZ = 0;
			symmetryZ = true;
			zoom = 0;
			symmetryZoom = true;
		}
		
		@Override
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_huhualing);
		}
	}
	
	public final static class GalConfigArgu_KongQueLing extends GalConfigArgu {
		public GalConfigArgu_KongQueLing() {
			width = 0.9f;
			height = 0.9f;
			spacing = 0.15f;
			reflect = false;
			
			rotationX = 0;
			symmetryX = true;
			rotationY = 180;
			symmetryY = true;
			rotationZ = 45;
			symmetryZ = true;
			zoom = 0;
			symmetryZoom = false;
		}
		
		@Override
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_kongqueling);
		}
	}
	
	/**
	 * No constructor: this preset uses exactly the base-class defaults and differs only in its
	 * name.
	 */
	public final static class GalConfigArgu_PingPuZhiXu extends GalConfigArgu {
		@Override
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_pingpuzhixu);
		}
	}
	
	public final static class GalConfigArgu_RaoZhiRou extends GalConfigArgu {
		public GalConfigArgu_RaoZhiRou() {
			width = 0.9f;
			height = 0.9f;
			spacing = 0.15f;
			reflect = true;
			
			rotationX = -180;
			symmetryX = false;
			rotationY = 0;
			symmetryY = false;
			rotationZ = 0;
			symmetryZ = false;
			zoom = 0;
			symmetryZoom = false;
		}
		
		@Override
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_raozhirou);
		}
	}
	
	public final static class GalConfigArgu_YiJinJing extends GalConfigArgu {
		public GalConfigArgu_YiJinJing() {
			width = 1.0f;
			height = 1.0f;
			spacing = 0;
			reflect = false;
			
			rotationX = 0;
			symmetryX = true;
			rotationY = 180;
			symmetryY = true;
			rotationZ = 0;
			symmetryZ = true;
			zoom = 0;
			symmetryZoom = false;
		}
		
		@Override
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_yijinjing);
		}
	}
	
	public final static class GalConfigArgu_YiXingHuanYing extends GalConfigArgu {
		public GalConfigArgu_YiXingHuanYing() {
			width = 0.2f;
			height = 0.2f;
			spacing = 0.25f;
			reflect = true;
			
			rotationX = 0;
			symmetryX = true;
			rotationY = 0;
			symmetryY = true;
			rotationZ = 0;
			symmetryZ = true;
			// -400 sits at the lower bound of the editor's distance input.
			zoom = -400;
			symmetryZoom = true;
		}
		
		@Override
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_yixinghuanying);
		}
	}
	
	public final static class GalConfigArgu_ZheMeiShou extends GalConfigArgu {
		public GalConfigArgu_ZheMeiShou() {
			width = 1.0f;
			height = 1.0f;
			spacing = 0.12f;
			reflect = false;
			
			rotationX = -180;
			symmetryX = false;
			rotationY = -180;
			symmetryY = false;
			rotationZ = 90;
			symmetryZ = false;
			zoom = 200;
			symmetryZoom = true;
		}
		
		@Override
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_zhemeishou);
		}
	}
	
	public final static class GalConfigArgu_ZuiBaXian extends GalConfigArgu {
		public GalConfigArgu_ZuiBaXian() {
			width = 0.9f;
			height = 0.9f;
			spacing = 0.05f;
			reflect = true;
			
			rotationX = 0;
			symmetryX = true;
			rotationY = 0;
			symmetryY = true;
			rotationZ = 60;
			symmetryZ = true;
			zoom = 0;
			symmetryZoom = false;
		}
		
		@Override
		public String getName(final Context context) {
			return context.getString(R.string.gal_config_zuibaxian);
		}
	}
	
	/**
	 * The single callback through which both preset taps and the editor's confirm deliver a
	 * settings object.
	 */
	public abstract static class OnGalConfigArguSelected {
		public abstract void onSelected(GalConfigArgu argu);
	}
	
	/**
	 * When animationName is present, a preset is chosen by name and every other key is ignored.
	 * Otherwise a default object is built and overridden key by key. Keys that are absent leave
	 * the defaults in place.
	 */
	public static GalConfigArgu parse(final Context context, final HashMap<String, String> argu) {
		GalConfigArgu rtn;
		if (argu.containsKey("animationName")) {
			final String name = argu.get("animationName");
			// Names are compared with localized string resources from the given context, so a name
			// matches only if it equals the label in that context's current language.
			if (name.equals(context.getString(R.string.gal_config_pingpuzhixu))) {
				rtn = new GalConfig.GalConfigArgu_PingPuZhiXu();
			} else if (name.equals(context.getString(R.string.gal_config_yixinghuanying))) {
				rtn = new GalConfig.GalConfigArgu_YiXingHuanYing();
			} else if (name.equals(context.getString(R.string.gal_config_zuibaxian))) {
				rtn = new GalConfig.GalConfigArgu_ZuiBaXian();
			} else if (name.equals(context.getString(R.string.gal_config_yijinjing))) {
				rtn = new GalConfig.GalConfigArgu_YiJinJing();
			} else if (name.equals(context.getString(R.string.gal_config_huhualing))) {
				rtn = new GalConfig.GalConfigArgu_HuHuaLing();
			} else if (name.equals(context.getString(R.string.gal_config_raozhirou))) {
				rtn = new GalConfig.GalConfigArgu_RaoZhiRou();
			} else if (name.equals(context.getString(R.string.gal_config_kongqueling))) {
				rtn = new GalConfig.GalConfigArgu_KongQueLing();
			} else if (name.equals(context.getString(R.string.gal_config_zhemeishou))) {
				rtn = new GalConfig.GalConfigArgu_ZheMeiShou();
			} else {
				rtn = new GalConfig.GalConfigArgu();
			}
		} else {
			rtn = new GalConfig.GalConfigArgu();
			if (argu.containsKey("width")) {
				rtn.width = Utilities.getFloat(argu.get("width"), rtn.width);
			}
			if (argu.containsKey("height")) {
				rtn.height = Utilities.getFloat(argu.get("height"), rtn.height);
			}
			if (argu.containsKey("spacing")) {
				rtn.spacing = Utilities.getFloat(argu.get("spacing"), rtn.spacing);
			}
			if (argu.containsKey("reflect")) {
				rtn.reflect = !argu.get("reflect").equals("0");
			}
			if (argu.containsKey("galleryAnimation")) {
				// Splits the value getAnimationStyle writes into pairs, using ";" between entries
				// and ":" between name and value.
				final HashMap<String, String> animation = Utilities.string2map(argu.get("galleryAnimation"), ";", ":", false);
				if (animation.containsKey("rotation")) {
					// The first axis is always read; Y and Z are read only when present. For
					// example, "30 -45" sets rotationX to 30 and rotationY to -45, and rotationZ
					// stays 0.
					final String[] rotations = animation.get("rotation").split(" ");
					rtn.rotationX = Utilities.getInt(rotations[0], rtn.rotationX);
					if (rotations.length > 1) {
						rtn.rotationY = Utilities.getInt(rotations[1], rtn.rotationY);
					}
					if (rotations.length > 2) {
						rtn.rotationZ= Utilities.getInt(rotations[2], rtn.rotationZ);
					}
				}
				if (animation.containsKey("rotation-reverse")) {
					final String[] reverse = animation.get("rotation-reverse").split(" ");
					// rotation-reverse holds the negated symmetry flags (see getAnimationStyle), so
					// exactly "false" (case-sensitive) means symmetry.
					rtn.symmetryX = reverse[0].equals("false");
					if (reverse.length > 1) {
						rtn.symmetryY = reverse[1].equals("false");
					}
					if (reverse.length > 2) {
						rtn.symmetryZ = reverse[2].equals("false");
					}
				}
				if (animation.containsKey("zoom")) {
					rtn.zoom = Utilities.getInt(animation.get("zoom"), rtn.zoom);
				}
				if (animation.containsKey("zoom-reverse")) {
					// Only the exact lowercase text "false" turns symmetryZoom off; this matches
					// getAnimationStyle writing symmetryZoom directly under zoom-reverse.
					rtn.symmetryZoom = !animation.get("zoom-reverse").equals("false");
				}
			}
		}
		return rtn;
	}
	
}
