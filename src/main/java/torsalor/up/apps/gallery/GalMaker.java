/*
 * Provides a dialog for building photo galleries. The user picks jpg/png files into an ordered
 * list, edits each item's title, description and link, rotates or flips copies, and reorders or
 * deletes items. The list can be saved as an editable plain-text ".gam" file, which
 * start(UpLayout, String) parses back into settings and items for the constructor to pass to
 * loadStatus. It can also be previewed through RemoteGallery, or turned by generateThread into a
 * ".gal" zip holding a Base64 index and key-shifted image and thumbnail files. The items list, the
 * settings rows (whose displayed text is read back as the setting) and itemToBeOrder are shared by
 * the UI callbacks and by the worker thread that generation starts.
 */
package torsalor.up.apps.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.storage.TorsalorZIP;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Base64;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.PopupWindow;
import torsalor.multimedia.TorsalorImage;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineInput;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class GalMaker extends UpDialog{
	
	/**
	 * Pixel-count limit for gallery images: a bitmap whose width*height exceeds 1024*1024 is
	 * scaled by passing this value for its longer side to TorsalorImage.scale.
	 */
	public static final int IMAGE_SIZE = 1024;
	/**
	 * Same pixel-count rule as IMAGE_SIZE, applied to the already-scaled image when making the
	 * thumbnail.
	 */
	public static final int THUMBNAIL_SIZE = 512;
	/**
	 * Count of leading bytes of each image and thumbnail that encode shifts; it is also written
	 * into the generated index as the ensize argument.
	 */
	public static final int ensize = 256;
	/**
	 * Comma-separated extension filter given to the file selector.
	 */
	public static final String EXTENSIONS = "jpg,jpeg,png";
	/**
	 * Folder the file selector opens in; set to the SD card root by the constructor.
	 */
	private final String currentPath;
	public static final String SHORTCUT = "torsalor:galmaker";
	
	/**
	 * The settings rows keep their value only as the text shown in valueView, and later code
	 * compares that text with localized strings to recover the setting.
	 */
	private UpLineLayout orientation;
	private UpLineLayout menu;
	private UpLineLayout password;
	private UpLineLayout animation;
	private UpLineInput filename;
	private LinearLayout config;
	private ListView listView;
	private BaseAdapter listAdapter;
	private ArrayList<GalItem> items;
	private GalHistoryLayout history;
	/**
	 * Animation choice; its getUrlArgu text is appended to the preview, generated and saved
	 * argument strings.
	 */
	private GalConfig.GalConfigArgu animationArgu;
	/**
	 * -1 means normal list mode; any other value is the index of the item being moved. While it is
	 * 0 or more the button bar is hidden and the adapter renders rows as drop targets.
	 */
	private int itemToBeOrder = -1;
	
	private GalMaker(UpLayout upLayout, String savePath, String saveName, String orientationText, boolean showMenu, GalConfig.GalConfigArgu galAnimation, ArrayList<GalItem> galItems) {
		super(upLayout, false);
		currentPath = Storage.getSdCardRoot();
		// The back/dismiss action closes one layer at a time: the config panel first, then the
		// history panel, then reorder mode. Only when none of these is open does it dismiss the
		// dialog.
		setDismissRunnable(new Runnable() {
            @Override
            public void run() {
                if (config.getVisibility() == View.VISIBLE) {config.setVisibility(View.GONE);}
                else if (history.getVisibility() == View.VISIBLE) {history.setVisibility(View.GONE);}
                else if (itemToBeOrder >= 0) {
                    itemToBeOrder = -1;
                    frame.buttons.setVisibility(View.VISIBLE);
                    listAdapter.notifyDataSetChanged();
                    frame.postInvalidate();
                } else {dismiss();}
            }
    	});
		// Only the file-loading path of start passes non-null animation or items. It also supplies
		// the non-null saveName and orientationText that loadStatus dereferences.
		if (galAnimation != null || galItems != null) {
		    loadStatus(savePath, saveName, orientationText, showMenu, galAnimation, galItems);
		}
		// Shows the help text when the history layout reports no entries. history, config and
		// listAdapter are used right after super, so the view builders below must already have run
		// by then.
		if (history.size() == 0) {showMessage(context.getString(R.string.gal_help));}
	}
	
	public static void start(UpLayout upLayout) {
	    start(upLayout, null);
	}
	
	/**
	 * Reads a ".gam" file. Its first line holds "&"-separated key=value settings, and each later
	 * line holds one item as ";"-separated fields, the format saveStatus writes. An unreadable
	 * file falls back to an empty editor, as start(upLayout) gives.
	 */
	public static void start(UpLayout upLayout, String gam) {
		if (gam == null) {
			new GalMaker(upLayout, null, null, null, true, null, null);
		} else {
			byte[] bytes = Utilities.getContent(gam);
			if (bytes != null) {
				String[] lines = (new String(bytes)).split("\n");
				HashMap<String, String> argu = Utilities.string2map(lines[0], "&", "=", false);
				String orientation = "portrait";
				// Only the exact value "landscape" selects landscape; a missing key or any other
				// value leaves portrait.
				if (argu.containsKey("galleryOrientation") && argu.get("galleryOrientation").equals("landscape")) {orientation = "landscape";}
				boolean showMenu = true;
				// Only "menu=0" hides the menu; any other value keeps it shown.
				if (argu.containsKey("menu") && argu.get("menu").equals("0")) {showMenu = false;}
				GalConfig.GalConfigArgu animation = GalConfig.parse(upLayout.getContext(), argu);
				ArrayList<GalItem> items = new ArrayList<GalItem>();
				for (int i = 1; i < lines.length; i++) {
					HashMap<String, String> line = Utilities.string2map(lines[i], ";", "=", false);
					GalItem item = new GalItem();
					item.name = Escape.unescape(line.get("name"));
					item.description = Escape.unescape(line.get("description"));
					item.url = Escape.unescape(line.get("url"));
					item.link = Escape.unescape(line.get("link"));
					items.add(item);
				}
				// Splits the path at its last slash, e.g. "/sdcard/gal/trip.gam" gives savePath
				// "/sdcard/gal" and saveName "trip.gam", which loadStatus then shows as "trip".
				String savePath = gam.substring(0, gam.lastIndexOf("/"));
				String saveName = gam.substring(gam.lastIndexOf("/") + 1);
				new GalMaker(upLayout, savePath, saveName, orientation, showMenu, animation, items);
			} else {
				new GalMaker(upLayout, null, null, null, true, null, null);
			}
		}
	}
	
	@Override protected UpListLayout getDropDownView() {
		UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.history_save, new Runnable() {
		    @Override public void run() {hideCustom(); saveStatus();}
		});
		listLayout.addLine(R.string.image_clear, new Runnable() {
            // Clears only the item list; the name, orientation, menu, animation and password
            // settings stay as they are.
            @Override public void run() {hideCustom(); items.clear(); listAdapter.notifyDataSetChanged();}
        });
		listLayout.addLine(R.string.history_clear, new Runnable() {
		    @Override public void run() {
		        hideCustom();
		        showProgress(context.getString(R.string.msg_deletefile_progress));
		        // Removes every file under the user's gallery root on a worker thread. The history
		        // panel is then shown and refreshed on the UI thread, because view changes must
		        // run there.
		        new Thread() {@Override public void run() {
		            Storage.removeFiles(Storage.getGalRoot(upLayout.user.id));
		            hideProgress();
					((Activity)context).runOnUiThread(new Runnable() {
						@Override public void run() {
						    config.setVisibility(View.GONE);
							history.setVisibility(View.VISIBLE);
							history.refresh();
						}
					});
		        }}.start();
		    }
		});
		listLayout.addLine(R.string.help, new Runnable() {
            @Override public void run() {hideCustom(); showMessage(context.getString(R.string.gal_help));}
        });
		return listLayout;
	}
	
	@Override protected void setTitle(TextView title) {
		title.setText(R.string.gal_maker);
	}
	
	@Override protected void setHeader(LinearLayout header) {
	    // The history layout is created here, so it exists before the constructor calls
	    // history.size().
	    history = new GalHistoryLayout(this);
	    history.setVisibility(View.GONE);
	    
		header.setBackgroundColor(Color.WHITE);
		header.setOrientation(LinearLayout.VERTICAL);
		header.addView(new UpLineLayout(context, null, context.getString(R.string.viewhistory), R.drawable.next, new Runnable() {
			@Override public void run() {
				// Opening history also closes the config panel, so at most one of the two panels
				// is visible at a time.
				if (history.getVisibility() == View.GONE) {
					config.setVisibility(View.GONE);
					history.setVisibility(View.VISIBLE);
				} else {history.setVisibility(View.GONE);}
			}
		}));
		header.addView(new UpLine(context));
		header.addView(history);
		header.addView(new UpLine(context));
	}
	
	@Override protected void setContent(LinearLayout content) {
	    // The adapter reads the items field on every call, so when loadStatus later replaces the
	    // list, notifyDataSetChanged is enough to show the new one.
	    items = new ArrayList<GalItem>();
		listView = new ListView(context);
		listView.setBackgroundColor(ShareList.BG);
		// getView renders each row in one of four ways. In normal mode a row gets edit-text and
		// edit-image callbacks. The row being moved gets none. The row just above it uses the
		// single-callback overload with null, since dropping there would leave the order
		// unchanged. Every other row gets a drop callback.
		listAdapter = new BaseAdapter() {
			@Override public Object getItem(int position) {return position;}
			@Override public long getItemId(final int position) {return position;}
			@Override public int getCount() {return items.size();}
			@Override public View getView(final int position, View convertView, ViewGroup parent) {
				// The adapter has a single view type, so any recycled convertView is already a
				// GalMakerItem and can be cast.
				if (convertView == null) {convertView = new GalMakerItem(context);}
				GalItem item = items.get(position);
				if (itemToBeOrder < 0) {
				    ((GalMakerItem)convertView).setItem(item, new Runnable() {
                        @Override public void run() {editItem(position);}
                    }, new Runnable() {
                        @Override public void run() {editImage(position);}
                    });
				} else if (itemToBeOrder == position) {
				    ((GalMakerItem)convertView).setItem(item, null, null);
				} else if (itemToBeOrder == position + 1) {
				    ((GalMakerItem)convertView).setItem(item, null);
				} else {
				    ((GalMakerItem)convertView).setItem(item, new Runnable() {
				        @Override public void run() {
				            // The check is repeated inside the callback because itemToBeOrder can
				            // change between binding the row and tapping it.
				            if (itemToBeOrder != position && itemToBeOrder != position + 1) {
				                int i;
		                        // Tapping a row places the moved item right after that row. Moving
		                        // index 1 after row 3: removing index 1 shifts row 3 to index 2,
		                        // so inserting at 3 (= position) lands after it. Moving index 4
		                        // after row 1: removal leaves row 1 in place, so the insert goes
		                        // at position + 1 = 2.
		                        if (itemToBeOrder < position) {
		                            i = position;
		                        } else {
		                            i = position + 1;
		                        }
                                GalItem tmp = items.get(itemToBeOrder);
		                        items.remove(itemToBeOrder);
		                        items.add(i, tmp);
		                        itemToBeOrder = -1;
		                        frame.buttons.setVisibility(View.VISIBLE);
                                listAdapter.notifyDataSetChanged();
		                    }
	                    }
                    });
				}
				return convertView;
			}
		};
		listView.setAdapter(listAdapter);
		listView.setDividerHeight(0);
		
		content.setBackgroundColor(ShareList.BG);
		content.setPadding(0, 0, 0, 0);
		content.addView(listView);
	}
	
	@Override protected void setFooter(LinearLayout footer) {
		config = new LinearLayout(context);
		config.setBackgroundColor(Color.TRANSPARENT);
		config.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		filename = new UpLineInput(context, context.getString(R.string.gal_name), "", context.getString(R.string.gal_new), 1);
		// Toggles between the localized vertical and horizontal labels. Preview, generation and
		// save map the horizontal label to "landscape" and anything else to "portrait".
		orientation = new UpLineLayout(context, context.getString(R.string.gal_orientation), context.getString(R.string.vertical), R.drawable.next, new Runnable() {
			@Override public void run() {
				if (orientation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.vertical))) {
					orientation.setValue(context.getString(R.string.horizontal));
				} else {orientation.setValue(context.getString(R.string.vertical));}
			}
		});
		// Toggles between the open and closed menu labels; only the closed label becomes "menu=0"
		// when the arguments are written.
		menu = new UpLineLayout(context, context.getString(R.string.gal_menu), context.getString(R.string.gal_config_menu_open), R.drawable.next, new Runnable() {
			@Override public void run() {
				if (menu.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.gal_config_menu_open))) {
					menu.setValue(context.getString(R.string.gal_config_menu_close));
				} else {menu.setValue(context.getString(R.string.gal_config_menu_open));}
			};
		});
		
		// The row ends up holding the "none" label, the "dynamic" label or the literal static
		// password text. generateThread tells these apart by text alone, so a typed password equal
		// to either label is read as that mode.
		password = new UpLineLayout(context, context.getString(R.string.gal_password), context.getString(R.string.gal_config_password_none), R.drawable.next, new Runnable() {
			@Override public void run() {
				final UpListLayout listLayout = new UpListLayout(context);
				listLayout.addLine(R.string.gal_config_password_none, new Runnable() {
					@Override public void run() {
						password.setValue(context.getString(R.string.gal_config_password_none));
						hideCustom();
					}
				});
				listLayout.addLine(R.string.gal_config_password_static, new Runnable() {
                    @Override public void run() {
                    	showPrompt(context.getString(R.string.gal_config_password_hint), "", true, new OnPromptReturn() {
							@Override public void run(String input) {
								String s = input.trim();
								// Blank or whitespace-only input is ignored, and the chooser stays
								// open.
								if (s.length() > 0) {
									password.setValue(s);
									hideCustom();
								}
							}
						});
                    }
                });
				listLayout.addLine(R.string.gal_config_password_dynamic, new Runnable() {
                    @Override public void run() {
                        password.setValue(context.getString(R.string.gal_config_password_dynamic));
						hideCustom();
                    }
                });
				showCustom(listLayout, null, false);
			};
		});
		
		// Default animation until the user picks another or a loaded file supplies one.
		animationArgu = new GalConfig.GalConfigArgu_PingPuZhiXu();
		animation = new UpLineLayout(context, context.getString(R.string.gal_animation), animationArgu.getName(context), R.drawable.next, new Runnable() {
			@Override public void run() {
				showCustom(new GalConfig(context, animationArgu, new GalConfig.OnGalConfigArguSelected() {
					@Override public void onSelected(GalConfig.GalConfigArgu argu) {
						hideCustom();
						// A null selection keeps the previous animation.
						if (argu != null) {
							animationArgu = argu;
							animation.setValue(animationArgu.getName(context));
						}
					}
				}), null, false);
			};
		});
		animation.valueView.setSingleLine(true);
		
		config.addView(new UpLine(context));
		config.addView(filename, params);
		config.addView(new UpLine(context));
		config.addView(orientation, params);
		config.addView(new UpLine(context));
		config.addView(animation, params);
		config.addView(new UpLine(context));
		config.addView(menu, params);
		config.addView(new UpLine(context));
		config.addView(password, params);
		// The config panel starts hidden; the setup button, a failed name check or loadStatus open
		// it.
		config.setVisibility(View.GONE);
		
		footer.setBackgroundColor(Color.WHITE);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(config, params);
	}
	
	@Override protected void setButtons(LinearLayout buttons) {
		UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.addButton(R.string.selectphoto, new Runnable() {
			@Override public void run() {
				final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
				fileSelector.setExtensions(EXTENSIONS);
				fileSelector.setMulptipleSelection(true);
				fileSelector.setCrossFolderSelection(true);
				// Selected files are appended to any existing items. Each name is the file name
				// without its last extension, e.g. "/sdcard/DCIM/img_01.jpg" gives "img_01".
				fileSelector.start(currentPath, "", new Runnable() {
					@Override public void run() {
						ArrayList<String> list = fileSelector.getSelectionList();
						if (list.size() == 0) {return;}
						for (int i = 0; i < list.size(); i++) {
							GalItem item = new GalItem();
							item.url = list.get(i);
							String name = item.url.substring(item.url.lastIndexOf("/") + 1);
							if (name.contains(".")) {name = name.substring(0, name.lastIndexOf("."));}
							item.name = name;
							items.add(item);
						}
						config.setVisibility(View.GONE);
						history.setVisibility(View.GONE);
						listAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		buttonsLayout.addButton(TorsalorLanguage.ACTION_SETUP, new Runnable() {
			@Override public void run() {
				if (config.getVisibility() == View.VISIBLE) {
					config.setVisibility(View.GONE);
				} else {
					history.setVisibility(View.GONE);
					config.setVisibility(View.VISIBLE);
				}
			}
		});
		// Builds the same argument string as generation but without user, id or password fields.
		// Items point at their local paths, with thumbnail and url both set to item.url. The item
		// lines go in arguments.url, so RemoteGallery can show the list without any files being
		// written.
		buttonsLayout.addButton(R.string.preview, new Runnable() {
			@Override public void run() {
				if (items.size() == 0) {return;}
				// For portrait with the menu shown this yields
				// "?galleryEncoding=UTF-8&galleryOrientation=portrait&menu=1", followed by the
				// animation's own arguments.
				String argu = "?galleryEncoding=UTF-8";
				String s = "portrait";
				if (orientation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.horizontal))) {s = "landscape";}
				argu += "&galleryOrientation=" + s;
				s = "1";
				if (menu.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.gal_config_menu_close))) {s = "0";}
				argu += "&menu=" + s;
				argu += animationArgu.getUrlArgu();
				GalleryArguments arguments = new GalleryArguments(argu);
				String config = "";
				for (int i = 0; i < items.size(); i++) {
					if (!config.equals("")) {config += "\n";}
					GalItem item = items.get(i);
					config += "name=" + Escape.escape(item.name)+
							";description=" + Escape.escape(item.description)+
							";thumbnail=" + Escape.escape(item.url)+
							";url=" + Escape.escape(item.url)+
							";link=" + Escape.escape(item.link)+";";
				}
				arguments.url = config;
	    		RemoteGallery.OnGalleryClick onClick = new RemoteGallery.OnGalleryClick() {
					@Override public void run(RemoteGallery remoteGallery, String clickedUrl) {
						// A tapped image is passed to FileListeners.open together with a runnable
						// that shows the url in a PopupWindow, which is destroyed when dismissed.
						FileListeners.open(upLayout, clickedUrl, new Runnable() {
                            @Override public void run() {
                            	final PopupWindow popup = new PopupWindow(upLayout.getBrowser(), "GalPreviewDialog", clickedUrl, "", null);
                            	popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
         						   	@Override public void onDismiss(DialogInterface dialog) {
         						   		((PopupWindow)dialog).destroy();
         						   	}
         				    	});
                                popup.start();
                            }
                        }, null);
					}
				};
				new RemoteGallery(upLayout.getBrowser(), upLayout.user, arguments, 0, onClick);
			}
		});
		buttonsLayout.addButton(R.string.generate, new Runnable() {
			@Override public void run() {
				generate();
			}
		});
		
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonsLayout);
	}

	/**
	 * Offers per-item actions. The four image actions call rotatePic, which redirects item.url to
	 * an edited cache copy, and then redraw the list.
	 */
	private void editImage(final int position) {
	    config.setVisibility(View.GONE);
	    
	    final GalItem item = items.get(position);
	    final UpListLayout listLayout = new UpListLayout(context);
        listLayout.addLine(R.string.rotate90, new Runnable() {
            @Override public void run() {
                rotatePic(item, 0);
                listAdapter.notifyDataSetChanged();
                hideCustom();
            }
        });
        listLayout.addLine(R.string.rotate270, new Runnable() {
            @Override public void run() {
                rotatePic(item, 1);
                listAdapter.notifyDataSetChanged();
                hideCustom();
            }
        });
        listLayout.addLine(R.string.fliph, new Runnable() {
            @Override public void run() {
                rotatePic(item, 2);
                listAdapter.notifyDataSetChanged();
                hideCustom();
            }
        });
        listLayout.addLine(R.string.flipv, new Runnable() {
            @Override public void run() {
                rotatePic(item, 3);
                listAdapter.notifyDataSetChanged();
                hideCustom();
            }
        });
        listLayout.addLine(R.string.reorder, new Runnable() {
            @Override public void run() {
                hideCustom();
                // Reorder mode starts only when a drop target can exist. With two items only the
                // first can move, because the second's single other row sits directly above it;
                // with one item nothing can move.
                if (items.size() > 2 || (items.size() == 2 && position == 0)) {
                    frame.buttons.setVisibility(View.GONE);
                    itemToBeOrder = position;
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
        listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
            // Deletes by the position captured when the menu opened.
            @Override public void run() {items.remove(position); listAdapter.notifyDataSetChanged(); hideCustom();}
        });
        showCustom(listLayout, null, false);
	}
	
	private void editItem(final int position) {
        config.setVisibility(View.GONE);
		final GalItem item = items.get(position);
		
		// Fixes the title column at 90 pixels so the three input rows line up.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(90, LinearLayout.LayoutParams.WRAP_CONTENT);
		final UpLineInput name = new UpLineInput(context, context.getString(R.string.title), "", item.name, 1);
		name.titleView.setLayoutParams(titleParams);
		
		// Descriptions are stored with "<br>" for line breaks and shown to the user with real
		// newlines.
		String descStr = item.description.replace("<br>", "\n");
		final UpLineInput desc = new UpLineInput(context, context.getString(R.string.description), "", descStr, 1);
		desc.titleView.setLayoutParams(titleParams);
		desc.input.setSingleLine(false);
		desc.input.setMaxLines(8);
		
		final UpLineInput link = new UpLineInput(context, context.getString(R.string.link), "", item.link, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		link.titleView.setLayoutParams(titleParams);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout list = new LinearLayout(context);
		list.setBackgroundColor(Color.TRANSPARENT);
		list.setOrientation(LinearLayout.VERTICAL);
		list.addView(name, params);
		list.addView(new UpLine(context));
		list.addView(desc, params);
		list.addView(new UpLine(context));
		list.addView(link, params);
		list.addView(new UpLine(context));
		
		showCustom(list, new Runnable() {
			@Override public void run() {
				item.name = name.getValue().trim();
				// Windows line endings collapse before conversion, so "a\r\nb" becomes "a<br>b".
				String descStr = desc.getValue().trim().replace("\r", "").replace("\n", "<br>");
				item.description = descStr;
				item.link = link.getValue().trim();
				if (item.link.length() > 0 && !item.link.contains(":")) {
					item.link = "http://" + item.link;
				}
				listAdapter.notifyDataSetChanged();
				// Hides the soft keyboard left open by the inputs before the panel closes.
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(frame.getWindowToken(), 0);
				hideCustom();
			}
		}, true);
	}
	
	/**
	 * Leaves the source file untouched. It writes a copy into the user's cache folder, named by
	 * the md5 of the current url plus its extension, points item.url at that copy, then transforms
	 * the copy in place at quality 90. Because each edit hashes the new cache path, every further
	 * edit makes another cache file.
	 */
	private void rotatePic(GalItem item, int mode) {// 0=90, 1=270, 2=fliph, 3=flipv
	    TorsalorImage r = new TorsalorImage(upLayout.getBrowser());
	    Rect rect = r.getRect(item.url);
        // Only images above the pixel limit are decoded and scaled, e.g. 4000x3000 = 12,000,000 >
        // 1,048,576. Smaller ones are copied byte for byte.
        if (rect.width() * rect.height() > IMAGE_SIZE * IMAGE_SIZE) {
            Bitmap bitmap = TorsalorDrawable.createBitmapByOrientation(item.url, IMAGE_SIZE);
            // The decoded bitmap is checked again, and if still above the limit its longer side is
            // scaled down.
            if (bitmap.getWidth() * bitmap.getHeight() > IMAGE_SIZE * IMAGE_SIZE) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    bitmap = r.scale(bitmap, IMAGE_SIZE, 0);
                } else {
                    bitmap = r.scale(bitmap, 0, IMAGE_SIZE);
                }
            }
            String s = "";
            if (item.url.contains(".")) {s = item.url.substring(item.url.lastIndexOf("."));}
            item.url = Storage.getCacheDir(upLayout.user.id) + "/" + Utilities.md5(item.url, true) + s;
            TorsalorImage.saveBitmap(upLayout.getBrowser(), bitmap, 90, item.url);
            bitmap.recycle();
        } else {
            String s = "";
            if (item.url.contains(".")) {s = item.url.substring(item.url.lastIndexOf("."));}
            String copy = Storage.getCacheDir(upLayout.user.id) + "/" + Utilities.md5(item.url, true) + s;
            byte[] bytes = Utilities.getContent(item.url);
            // If the source can't be read or the copy can't be written, the item keeps its url and
            // no transform is applied.
            if (bytes == null || !Utilities.putContent(copy, bytes)) {return;}
            item.url = copy;
        }
        if (mode == 0) {
            r.rotate(item.url, 90, 90);
        } else if (mode == 1) {
            r.rotate(item.url, 270, 90);
        } else if (mode == 2) {
            r.reverse(item.url, 1, 90);
        } else if (mode == 3) {
            r.reverse(item.url, 0, 90);
        }
	}
	
	/**
	 * Validates the gallery name and asks before replacing an existing ".gal" of that name,
	 * deleting it first. The build itself then runs on a new thread behind a progress indicator.
	 */
	private void generate() {
		final String galname = filename.getValue().trim();
		if (!Storage.isValidFileName(galname)) {
			showMessage(context.getString(R.string.error_filename));
			history.setVisibility(View.GONE);
        	config.setVisibility(View.VISIBLE);
		} else {
			final Runnable runnable = new Runnable() {
				@Override public void run() {
					config.setVisibility(View.GONE);
					history.setVisibility(View.GONE);
		            showProgress(TorsalorLanguage.PROGRESS_ONGOING);
		            new Thread() {@Override public void run() {generateThread(galname);}}.start();
				}
			};
			
			String filepath = Storage.getGalRoot(upLayout.user.id) + "/" + galname + ".gal";
			// Taking getPath of the parsed string gives a filesystem path for the File checks.
			final File file = new File(Uri.parse(filepath).getPath());
	        if (file.exists()) {
	        	showConfirm(context.getString(R.string.help_copyfile_exists), new Runnable() {
					@Override public void run() {
						// If the old file can't be deleted the build does not start.
						if (!file.delete()) {
		                	showMessage(context.getString(R.string.msg_deletefile_failed)+galname);
		                } else {runnable.run();}
					}
				});
	        } else {runnable.run();}
		}
	}
	
	/**
	 * Runs off the UI thread. It writes a Base64 index and encoded image and thumbnail files into
	 * a fresh folder, zips them into "<name>.gal" next to that folder and then removes the folder.
	 * Any failed file check or write reports an error and stops the build.
	 */
	private void generateThread(String galname) {
		String dir = Storage.getNewGalDir(upLayout.user.id);
		String passwordType;
		String passwordText;
		// Password modes: "0" is the none label, "2" the dynamic label, and "1" any other text,
		// which is used as the static password.
		String pt = password.valueView.getText().toString();
		if (pt.equalsIgnoreCase(context.getString(R.string.gal_config_password_none))) {
			passwordType = "0";
			passwordText = null;
		} else {
			if (pt.equalsIgnoreCase(context.getString(R.string.gal_config_password_dynamic))) {
	        	passwordType = "2";
	        	passwordText = null;
			} else {
				passwordType = "1";
				passwordText = pt;
			}
		}
		// The gallery id joins the user id and the new folder's last path segment with a dot, e.g.
		// user 7 and folder ".../42" give "7.42".
		String argu = "?galid=" + upLayout.user.id+"."+dir.substring(dir.lastIndexOf("/") + 1);
		argu += "&userid=" + upLayout.user.id;
		argu += "&username=" + upLayout.user.name;
		argu += "&ensize=" + ensize;
        argu += "&passwordType=" + passwordType;
		if (passwordText != null) {
        	// Only the md5 of a static password goes into the index; the plain text is used solely
        	// in the encoding key below.
        	argu += "&password=" + Utilities.md5(passwordText, true);
        }
		argu += "&galleryEncoding=UTF-8";
		String s = "portrait";
		if (orientation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.horizontal))) {s = "landscape";}
		argu += "&galleryOrientation=" + s;
		s = "1";
		if (menu.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.gal_config_menu_close))) {s = "0";}
		argu += "&menu=" + s;
		argu += animationArgu.getUrlArgu();
		
		String config = "";
		for (int i = 0; i < items.size(); i++) {
			if (!config.equals("")) {config += "\n";}
			GalItem item = items.get(i);
			// Files are stored under md5 names of the url and of url + "_thumbnail", so the index
			// and the archive entries don't carry the source paths.
			item.encodedThumbnail = Utilities.md5(item.url + "_thumbnail", true);
			item.encodedUrl = Utilities.md5(item.url, true);
			config += "name=" + Escape.escape(item.name)+
					";description=" + Escape.escape(item.description)+
					";thumbnail=" + item.encodedThumbnail+
					";url=" + item.encodedUrl+
					";link=" + Escape.escape(item.link)+";";
		}
		
		String fileContent = argu + "\n" + config;
		// The key is the md5 of the plain index text, with the static password appended when there
		// is one, so any change to settings or items gives a different key.
		String key =  Utilities.md5(fileContent, true);
		if (passwordText != null) {key += passwordText;}
		fileContent = Base64.encodeString(fileContent);
		
		String indexFile = dir + "/index.gallery";
		if (Utilities.putContent(indexFile, fileContent.getBytes())) {
			// Entry layout: [0] is the index, [2i+1] is image i and [2i+2] is its thumbnail, so 3
			// items need 7 slots.
			File[] sourceFiles = new File[items.size() * 2 + 1];
			sourceFiles[0] = new File(Uri.parse(indexFile).getPath());
			TorsalorImage r = new TorsalorImage(upLayout.getBrowser());
			for (int i = 0; i < items.size(); i++) {
				GalItem item = items.get(i);
				String url = dir + "/" + item.encodedUrl;
				String thumbnail = dir + "/" + item.encodedThumbnail;
				
				File file = new File(Uri.parse(item.url).getPath());
	    		if (!file.exists() || !file.isFile() || !file.canRead()) {
	    			hideProgress();
	    			showMessage(context.getString(R.string.gal_help_fail)+"<br>"+
					context.getString(R.string.file_not_exists)+"<br>"+item.url);
	    			return;
	    		}
	    		// The output format comes from the item's file extension, so png stays png and jpg
	    		// stays jpeg.
	    		Bitmap bitmap = TorsalorDrawable.createBitmapByOrientation(item.url, IMAGE_SIZE);
	    		Bitmap.CompressFormat format = TorsalorImage.getFormat(item.url);
	    		
	    		try {
			        if (bitmap.getWidth() * bitmap.getHeight() > IMAGE_SIZE * IMAGE_SIZE) {
			            if (bitmap.getWidth() > bitmap.getHeight()) {
			                bitmap = r.scale(bitmap, IMAGE_SIZE, 0);
			            } else {
			                bitmap = r.scale(bitmap, 0, IMAGE_SIZE);
			            }
			        }
	    			// The image is compressed to bytes and then its first ensize bytes are shifted
	    			// with the key before being written.
	    			byte[] imageBytes = encode(getBitmapBytes(bitmap, format, upLayout.user), key, ensize, upLayout.user);
	    			if (!Utilities.putContent(url, imageBytes)) {
		    			Storage.log("GalMaker.generate", 1, "Writing image file error: " + item.url, upLayout.user.id);
		    			hideProgress();
		    			showMessage(context.getString(R.string.gal_help_fail)+"<br>Writing image file error: " + item.url);
		    			return;
		    		} else {sourceFiles[i * 2 + 1] = new File(Uri.parse(url).getPath());}
	    		} catch (Exception e) {
	    			Storage.log("GalMaker.generate", 1, "Writing image:" + e.getLocalizedMessage() + "/" + item.url, upLayout.user.id);
	    			hideProgress();
	    			showMessage(context.getString(R.string.gal_help_fail)+"<br>Writing image:" + e.getLocalizedMessage() + "/" + item.url);
	    			return;
	    		}
	    		
	    		try {
        	    	// The thumbnail is cut down from the already-limited bitmap, so at most two
        	    	// scaling steps happen per item.
        	    	if (bitmap.getWidth() * bitmap.getHeight() > THUMBNAIL_SIZE * THUMBNAIL_SIZE) {
        	            if (bitmap.getWidth() > bitmap.getHeight()) {
        	                bitmap = r.scale(bitmap, THUMBNAIL_SIZE, 0);
        	            } else {
        	                bitmap = r.scale(bitmap, 0, THUMBNAIL_SIZE);
        	            }
        	        }
	    			byte[] thumbnailBytes = encode(getBitmapBytes(bitmap, format, upLayout.user), key, ensize, upLayout.user);
	    			if (!Utilities.putContent(thumbnail, thumbnailBytes)) {
		    			Storage.log("GalMaker.generate", 1, "Writing thumbnail file error:" + item.url, upLayout.user.id);
		    			hideProgress();
		    			showMessage(context.getString(R.string.gal_help_fail)+"<br>Writing thumbnail file error: " + item.url);
		    			return;
		    		} else {sourceFiles[i * 2 + 2] = new File(Uri.parse(thumbnail).getPath());}
	    		} catch (Exception e) {
	    			Storage.log("GalMaker.generate", 1, "Writing thumbnail:" + e.getLocalizedMessage() + "/" + item.url, upLayout.user.id);
	    			hideProgress();
	    			showMessage(context.getString(R.string.gal_help_fail)+"<br>Writing hutmbnail:" + e.getLocalizedMessage() + "/" + item.url);
	    			return;
	    		}
	    		bitmap.recycle();
			}
			
			String target = dir.substring(0, dir.lastIndexOf("/")) + "/" + galname + ".gal";
			boolean rtn = zip(sourceFiles, target, upLayout.user);
			// The working folder is removed whether or not zipping succeeded.
			Storage.removeFiles(dir);
			hideProgress();
			if (!rtn) {
				showMessage(context.getString(R.string.gal_help_fail));
			} else {
				showMessage(context.getString(R.string.gal_help_finish));
				((Activity)context).runOnUiThread(new Runnable() {
					@Override public void run() {
						GalMaker.this.config.setVisibility(View.GONE);
						history.setVisibility(View.VISIBLE);
						history.refresh();
					}
				});
			}
		} else {
			Storage.log("GalMaker.generate", 1, "Writing index file error.", upLayout.user.id);
			hideProgress();
			showMessage(context.getString(R.string.gal_help_fail)+"<br>Writing index file error.");
		}
	}
	
	/**
	 * Holds one gallery entry. The encoded names are filled only during generation and give the
	 * entry's file names inside the archive.
	 */
	public static class GalItem {
    	public String name = "";
    	public String description = "";
    	public String thumbnail = "";
    	public String url = "";
    	public String link = "";
    	public String encodedThumbnail = "";
    	public String encodedUrl = "";
    }
    
    /**
     * Applies settings read from a ".gam" file. saveName and orientationText must be non-null. The
     * items list is taken by reference, not copied, and the config panel is opened so the loaded
     * settings are visible.
     */
    public void loadStatus(String savePath, String saveName, String orientationText, boolean showMenu, GalConfig.GalConfigArgu galAnimation, ArrayList<GalItem> galItems) {
    	String s = saveName;
    	// Strips the last extension for display, e.g. "trip.gam" becomes "trip".
    	if (s.contains(".")) {s = s.substring(0, s.lastIndexOf("."));}
        filename.setValue(s);
        if (orientationText.equalsIgnoreCase("landscape")) {
        	orientation.setValue(context.getString(R.string.horizontal));
        } else {
        	orientation.setValue(context.getString(R.string.vertical));
        }
        if (showMenu) {
        	menu.setValue(context.getString(R.string.gal_config_menu_open));
        } else {
        	menu.setValue(context.getString(R.string.gal_config_menu_close));
        }
        if (galAnimation != null) {
            animationArgu = galAnimation;
            animation.setValue(animationArgu.getName(context));
        }
        if (galItems != null) {
            items = galItems;
            listAdapter.notifyDataSetChanged();
        }
        history.setVisibility(View.GONE);
        config.setVisibility(View.VISIBLE);
    }
    
    /**
     * Writes the editable list to "<name>.gam" in the gallery root. This is the plain-text format
     * start parses: a settings line, then one line per item with name, description, url and link,
     * the url being the local path, including any edited cache copy.
     */
    private void saveStatus() {
        final String galname = filename.getValue().trim();
        if (!Storage.isValidFileName(galname)) {
            showMessage(context.getString(R.string.error_filename));
            history.setVisibility(View.GONE);
            config.setVisibility(View.VISIBLE);
        } else {
        	String name = animation.valueView.getText().toString();
        	String argu = "";
        	String s = "portrait";
    		if (orientation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.horizontal))) {s = "landscape";}
    		argu += "&galleryOrientation=" + s;
    		s = "1";
    		if (menu.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.gal_config_menu_close))) {s = "0";}
    		argu += "&menu=" + s;
        	// A custom animation is saved with all of its url arguments; a named one is saved only
        	// by its displayed name as animationName.
        	if (name.equals(context.getString(R.string.gal_config_custom))) {
        		argu += animationArgu.getUrlArgu();
        	} else {
        		argu += "&animationName=" + name;
        	}
        	
	        String config = "";
	        for (int i = 0; i < items.size(); i++) {
	        	if (!config.equals("")) {config += "\n";}
	            GalItem item = items.get(i);
	            config += "name=" + Escape.escape(item.name)+
	                    ";description=" + Escape.escape(item.description)+
	                    ";url=" + Escape.escape(item.url)+
	                    ";link=" + Escape.escape(item.link)+";";
	        }
	        final String fileContent = argu+"\n"+config;
	        final String target = Storage.getGalRoot(upLayout.user.id) + "/" + galname + ".gam";
	        // An existing file is overwritten only after the user confirms; putContent replaces
	        // its contents, so no delete is needed.
	        Runnable runnable = new Runnable() {@Override public void run() {
	            if (Utilities.putContent(target, fileContent.getBytes())) {
	                showMessage(context.getString(R.string.msg_save_succeed));
	                history.refresh();
	                GalMaker.this.config.setVisibility(View.GONE);
	                history.setVisibility(View.VISIBLE);
	            } else {
	                showMessage(context.getString(R.string.msg_save_failed));
	            }
	        }};
	        File file = new File(Uri.parse(target).getPath());
	        if (file.exists()) {
	        	showConfirm(context.getString(R.string.help_copyfile_exists), runnable);
	        } else {runnable.run();}
        }
    }
    
	/**
	 * Shifts the first ensize bytes of source in place by the bytes of the key's characters,
	 * cycling through the key, and returns the same array. A source shorter than ensize is
	 * returned unchanged. Any exception is logged and yields null.
	 */
	public static byte[] encode(byte[] source, String key, int ensize, User user) {
		byte[] rtnBytes = source;
		try 
		{
			if (ensize > source.length) {return rtnBytes;}
			int len = key.length();
			for (int i = 0; i < ensize; i++) 
			{
				// The added value is the first byte of the key character at i % len, e.g. key "ab"
				// adds 97, 98, 97, 98 in turn.
				int plus = key.substring(i % len).getBytes()[0];
				int na = source[i] + plus;
				if (na > 255) {na = na - 256;}
				// The cast keeps only the low 8 bits, so the sum wraps modulo 256.
				source[i] = (byte)na;
			}
		} catch (Exception e) {
			Storage.log("encode", 1, e.getLocalizedMessage(),user.id);
			rtnBytes = null;
		}
		return rtnBytes;
	}
	
	/**
	 * Writes each source file into a new zip at target with an empty path prefix, so entries sit
	 * flat in the archive. Returns true only when every file was appended and the stream finished
	 * and closed without an exception.
	 */
	public static boolean zip(File[] sourceFiles, String target, User user) {
		boolean rtn = false;
		File zipFile = Utilities.prepareWriteFile(target);
		if (zipFile == null) {
			Storage.log("static zip", 0, "Error on creating ZIP file.", user.id);
		} else {
			ZipOutputStream zipout = null;
			try {
		    	// Wraps the file stream in a 1 MiB buffer.
		    	zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1048576));
		    	zipout.setLevel(Deflater.DEFAULT_COMPRESSION);
		    	for (int i = 0; i < sourceFiles.length; i++) {
		    		TorsalorZIP.appendToZipArchive(sourceFiles[i], zipout, "");
		    	}
		    	zipout.finish();
		    	zipout.close();
		    	rtn = true;
		    } catch (Exception e) {
				Storage.log("static zip", 0, e.getLocalizedMessage(), user.id);
		    } finally {
		    	// Closes the stream on the failure path; after a successful close, the second
		    	// close does nothing.
		    	if (zipout != null) {try {zipout.close();} catch (Exception e) {}}
		    }
		}
		return rtn;
	}

	/**
	 * Compresses the bitmap at quality 90 into memory (PNG is lossless and ignores quality).
	 * Returns null if compression fails, yields no bytes or throws.
	 */
	public static byte[] getBitmapBytes(Bitmap bitmap, Bitmap.CompressFormat format, User user) {
	    byte[] bytes = null;
	    try {
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        boolean rtn = bitmap.compress(format, 90, out);
	        if (!rtn) {
	            Storage.log("getBitmapBytes", 1, "getBitmapBytes error.", user.id);
	        } else {
	            out.flush();
	            bytes = out.toByteArray();
	            if (bytes == null || bytes.length == 0) {
	                Storage.log("getBitmapBytes", 1, "getBitmapBytes error, null bytes.", user.id);
	                bytes = null;
	            } else {out.close();}
	        }
	    } catch (Exception e) {
	        Storage.log("getBitmapBytes", 1, "getBitmapBytes exception: "+e.getLocalizedMessage(), user.id);
	    }
	    return bytes;
	}
}
