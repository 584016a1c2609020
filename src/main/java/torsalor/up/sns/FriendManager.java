/*
 * Shows the signed-in user's friend list in a dialog, either to browse and manage friends or, when
 * a callback is given, to pick one or several friends for the caller. Each row is a FriendListItem
 * bound by the adapter in setContent. The adapter reads mFriends, which refresh replaces on the UI
 * thread after loading the current group from Friend.list. refresh reads titleView,
 * selectionConfirm, newFriend and mAdapter, and these are assigned only in the setTitle, setFooter
 * and setContent hooks, so those hooks must run before the first refresh. In browse mode the
 * instance is also published in the static dialog field, and a worker thread pulls fresh data from
 * the server and then refreshes.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppActivity;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpLineProgress;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.standard.widget.UpRoundRectText;
import torsalor.up.storage.Friend;
import torsalor.up.storage.Storage;
import torsalor.up.user.ContactsUpdater;
import torsalor.up.user.ProfileDialog;
import torsalor.up.user.User;
import torsalor.up.widget.AlphaLayout;
import torsalor.up.widget.CachableImage;
import torsalor.up.widget.FrameButton;
import torsalor.up.widget.ImageButton;
import torsalor.up.widget.PinYin;

/**
 * Only the browse instance (no selection callback) publishes itself in the static dialog field and
 * starts a server refresh; picker instances do neither.
 */
public class FriendManager extends UpDialog
{
	public static final String SHORTCUT = "torsalor:upfriends";
	
	/**
	 * The rows the adapter shows, in the order Friend.list returned them; refresh swaps in a new
	 * list rather than editing this one.
	 */
	private ArrayList<Friend> mFriends;
	private BaseAdapter mAdapter;
	private ListView listView;
	private final Bitmap defaultMan;
	private final Bitmap defaultWoman;
	private final Bitmap selectedIcon;
	private final Bitmap unselectedIcon;
	
	/**
	 * Null means browse mode. Non-null means picker mode, and this callback receives mSelection
	 * when the user confirms.
	 */
	private final OnFriendsSelected mOnFriendsSelected;
	private final boolean mSingleSelection;
	/**
	 * Starts empty, but the constructor replaces it with the caller's list when one is given, so
	 * picks are added to and removed from that same list object.
	 */
	private ArrayList<Friend> mSelection = new ArrayList<Friend>();
	
	/**
	 * Holds the open browse-mode instance. The constructor sets it and onDismiss clears it, and
	 * both do so only when there is no selection callback.
	 */
	public static FriendManager dialog = null;
	
	private ImageButton newFriend;
	public FrameButton selectionConfirm;
	/**
	 * The group filter passed to Friend.list; null lists every group and makes the title show the
	 * all-friends name.
	 */
	private String groupName = null;
	public UpLineProgress progress;
	
	/**
	 * Browse mode over all groups, with single selection off.
	 */
	public FriendManager(UpLayout upLayout)
	{
		this(upLayout, null, null, null, false);
	}
	
	/**
	 * Browse mode starting on one group; that group is also where the back action returns to.
	 */
	public FriendManager(UpLayout upLayout, String groupName)
	{
		this(upLayout, groupName, null, null, false);
	}
	
	/**
	 * The groupName parameter is the starting group that the dismiss runnable compares against.
	 * The field of the same name holds the group shown at the moment.
	 */
	public FriendManager(UpLayout upLayout, final String groupName, ArrayList<Friend> friends, final OnFriendsSelected friendSelectedRunnable, boolean singleSelection)
	{
		super(upLayout, false);
		this.groupName = groupName;
		frame.setBackgroundColor(Color.WHITE);
		defaultMan = BitmapFactory.decodeResource(context.getResources(), R.drawable.man);
		defaultWoman = BitmapFactory.decodeResource(context.getResources(), R.drawable.woman);
		selectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_on);
		unselectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_off);
		
		this.mOnFriendsSelected = friendSelectedRunnable;
		this.mSingleSelection = singleSelection;
		if (friends != null) this.mSelection = friends;
		
		// Back goes first to the starting group and closes only when already there. Example:
		// opened with null, the user picks group "x" (field "x", parameter null), so back calls
		// setGroup(null); the next back finds both null and dismisses.
		setDismissRunnable(new Runnable()
		{
			@Override public void run()
			{
				if (FriendManager.this.groupName == null)
				{
					if (groupName == null)
					{
						AppActivity.bringToFront(getContext());
						FriendManager.this.dismiss();
					}
					else
					{
						setGroup(groupName);
					}
				}
				else if (!FriendManager.this.groupName.equals(groupName))
				{
					setGroup(groupName);
				}
				else
				{
					AppActivity.bringToFront(getContext());
					FriendManager.this.dismiss();
				}
			}
		});
		// Clears the static reference only for the instance that set it at the browse-mode branch
		// below.
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override public void onDismiss(DialogInterface arg0)
			{
				if (friendSelectedRunnable == null)
				{
					FriendManager.dialog = null;
				}
			}
		});
		
		// Fills the list from local storage at once, so rows appear before the server refresh
		// finishes.
		refresh();
		
		// Browse mode only: a worker thread pulls the friends from the server, then reloads the
		// list through refresh, which posts its view changes with runOnUiThread.
		if (friendSelectedRunnable == null)
		{
			FriendManager.dialog = this;
			Runnable runnable = new Runnable()
			{
				@Override public void run()
				{
					try
					{
						// An empty string means success. Null or any other text counts as failure
						// and is passed to progress.setFailed as the message, together with this
						// same runnable.
						String rtn = Friend.refreshAll(upLayout.user);
						if ((rtn != null) && rtn.equals(""))
						{
							progress.hide();
							refresh();
						}
						else
						{
							progress.setFailed(rtn, this, true);
						}
					}
					catch (Exception e)
					{
						// Exceptions are logged with level 2 and shown in the progress line
						// instead of escaping the worker thread.
						Storage.log("FriendManager.refreshAll", 2, e.getLocalizedMessage(), upLayout.user.id);
						progress.setFailed(e.getLocalizedMessage(), this, true);
						return;
					}
				}
			};
			new Thread(runnable).start();
		}
		else
		{
			// Picker modes skip the server refresh, so the progress line that setHeader started is
			// hidden right away.
			progress.hide();
		}
	}
	
	/**
	 * The drop-down offers the user's own profile, which closes this dialog, and a group filter,
	 * which keeps the dialog open and calls setGroup.
	 */
	@Override protected UpListLayout getDropDownView()
	{
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.myprofile, new Runnable()
		{
			@Override public void run()
			{
				dismiss();
				new ProfileDialog(upLayout);
			}	
		});
		listLayout.addLine(R.string.group_view, new Runnable()
		{
			@Override public void run()
			{
				FriendManager.this.hideCustom();
				UpListLayout listLayout = new UpListLayout(context);
				
				listLayout.addLine(R.string.group_all, new Runnable()
				{
					@Override public void run()
					{
						hideCustom();
						setGroup(null);
					}
				});
				
				// The group list is read again each time the menu opens, so newly created groups
				// appear without rebuilding the dialog.
				final ArrayList<String> groups = Friend.getExistingGroup(upLayout.user);
				if (groups.size() > 0)
				{
					for (int i = 0; i < groups.size(); i++)
					{
						final String gname = groups.get(i);
						listLayout.addLine(Friend.getGroupName(context, gname), new Runnable()
						{
							@Override public void run()
							{
								FriendManager.this.hideCustom();
								FriendManager.this.setGroup(gname);
							}
						});
					}
				}
				
				// With more than 7 groups the menu goes inside a ScrollView capped at 320 pixels
				// high; shorter menus are shown at natural size.
				if (groups.size() > 7)
				{
					ScrollView scrollView = new ScrollView(context);
					scrollView.addView(listLayout);
					scrollView.setBackgroundColor(Color.TRANSPARENT);
					scrollView.setVerticalScrollBarEnabled(false);
					scrollView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 320));
					FriendManager.this.showCustom(scrollView, null, false);
				}
				else
				{
					FriendManager.this.showCustom(listLayout, null, false);
				}
				
				
			}
		});	
		return listLayout;
	}
	
	private TextView titleView;
	/**
	 * Keeps the title view so refresh can show the current group's display name in it.
	 */
	@Override protected void setTitle(TextView title)
	{
		titleView = title;
	}
	
	/**
	 * Creates progress, which the constructor later hides or marks failed, so this hook has to run
	 * before the constructor's refresh logic.
	 */
	@Override protected void setHeader(LinearLayout header)
	{
		header.setPadding(0, 0, 0, 0);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundColor(Color.parseColor("#F7F7F7"));
		progress = new UpLineProgress(context);
		progress.setRunning(context.getString(R.string.help_refresh));
		header.addView(progress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
	}
		
	/**
	 * Adds one row that closes this dialog and opens PhoneContacts, passing on the same selection
	 * callback. refresh hides the whole buttons area in single-selection mode.
	 */
	@Override protected void setButtons(LinearLayout buttons)
	{
		buttons.setOrientation(LinearLayout.VERTICAL);
		
		UpLineLayout layout = new UpLineLayout(context, context.getString(R.string.friend_sendtophonecontact), null, R.drawable.next, new Runnable()
		{
			@Override public void run()
			{
				try
				{
					dismiss();
					new PhoneContacts(upLayout, FriendManager.this.mOnFriendsSelected);
				}
				catch (Exception e)
				{
					Storage.log("FriendManager.PhoneContacts.open", 1, e.getLocalizedMessage(), upLayout.user.id);
				}
			}
		});
		layout.titleView.setTextSize(12);
		buttons.addView(new UpLine(context));
		buttons.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Builds the bottom bar: a large letter preview, the alphabet strip, the add-friend button
	 * (browse mode) and the OK button (multi-selection mode); refresh sets which of the last two
	 * is visible.
	 */
	@Override protected void setFooter(LinearLayout footer)
	{
		final TextView text = new TextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.parseColor("#0080A0"));
		text.setTextSize(28);
		text.setText("");
		
		// The first callback shows the letter under the finger in the preview; the second runs on
		// release and jumps to that letter.
		AlphaLayout alphaLayout = new AlphaLayout(context, new User.OnServerReturn()
		{
			@Override public void run(String rtn)
			{
				text.setText(rtn);
			}
		}, new Runnable()
		{
			@Override public void run()
			{
				// Jumps to the first row whose firstLetter, or else the PinYin first letter of the
				// nickname, matches the preview letter ignoring case. Example: "w" selects the
				// first friend whose letter is "W". With no match the list stays where it is.
				String rtn = text.getText().toString().substring(0, 1);
				text.setText("");
				for (int i = 0; i < mFriends.size(); i++)
				{
					String t = null;
					Friend friend = mFriends.get(i);
					if (friend.firstLetter != null) t = friend.firstLetter;
					else t = PinYin.getFirst(mFriends.get(i).nickname);
					if (rtn.equalsIgnoreCase(t))
					{
						listView.setSelection(i);
						break;
					}		
				}
			}
		});
		alphaLayout.setPadding((int)UpActivity.scale(5), 0, (int)UpActivity.scale(5), 0);
		
		// The add button opens a menu with three ways to add friends: by user name, by phone
		// number, or by importing contacts.
		newFriend = new ImageButton(context, R.drawable.newwindow, new Runnable()
		{
			@Override public void run()
			{
				final UpListLayout listLayout = new UpListLayout(context);
				
				listLayout.addLine(R.string.friend_add_name, new Runnable()
				{
					@Override public void run()
					{
						try
						{
							FriendManager.this.showPrompt(context.getString(R.string.help_friendname), "", true, new OnPromptReturn()
							{
								@Override public void run(String sinput)
								{
									// Blank input is ignored. Input is trimmed before use, and the
									// user's own name is refused with a message.
									if ((sinput == null) || sinput.trim().equals("")) return;
									
									final String input = sinput.trim();
									if (input.equals(upLayout.user.name))
									{
										FriendManager.this.showMessage(context.getString(R.string.help_friendaddself));
										return;
									}
									FriendManager.this.showProgress(TorsalorLanguage.PROGRESS_ONGOING);
									
									Thread thread = new Thread()
									{
										@Override public void run()
										{
											// Sends the encoded friend name plus the user's
											// request arguments. Friend.mapping returns an empty
											// string on success; any other result is logged and
											// shown as a message.
											String url = 
												"http://api.example/user/friendAdd.php?" +
												"friendname=" + Uri.encode(input) + "&" +
												upLayout.user.getUrlGetArgu();
											Friend friend = new Friend(upLayout.user);
											String rtn = friend.mapping(url);
											FriendManager.this.hideProgress();
											if ((rtn != null) && rtn.equals(""))
											{
												refresh();
											}
											else
											{
												Storage.log(getClass().getName() + ".addFriend", 0, "Error: " + rtn, upLayout.user.id);
												FriendManager.this.showMessage(rtn);
											}
										}
									};
									thread.start();
								}
							});
							
							// Closes the add-friend menu that is still open behind the prompt.
							FriendManager.this.hideCustom();
						}
						catch (Exception e)
						{
							Storage.log("temp", 2, e.getLocalizedMessage(), upLayout.user.id);
						}
					}
				});
				
				listLayout.addLine(R.string.friend_add_phonenumber, new Runnable()
				{
					@Override public void run()
					{
						// Unlike the other two options, this leaves the dialog open and only
						// reloads the list once PhoneContacts reports the friends it picked.
						new PhoneContacts(upLayout, new OnFriendsSelected()
						{
							@Override public void run(ArrayList<Friend> friends)
							{
								refresh();
							}
						});
					}
				});
				
				listLayout.addLine(R.string.friend_add_contacts, new Runnable()
				{
					@Override public void run()
					{
						// Closes this dialog before the contacts import opens.
						dismiss();
						new ContactsUpdater(upLayout);
					}
				});
				
				showCustom(listLayout, null, false);
			}
		});
		
		// Confirms only when at least one friend is selected; the dialog is dismissed before the
		// callback receives mSelection.
		selectionConfirm = new FrameButton(context, R.drawable.button, android.R.string.ok, new Runnable()
		{
			@Override public void run()
			{
				if ((mSelection != null) && (mSelection.size() > 0))
				{
					dismiss();
					if (mOnFriendsSelected != null) mOnFriendsSelected.run(mSelection);
				}
				else
				{
					showMessage(context.getString(R.string.help_friend_selector));
				}
			}
		});
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		layout.setPadding((int)UpActivity.scale(5), (int)UpActivity.scale(5), (int)UpActivity.scale(10), (int)UpActivity.scale(5));
		layout.addView(text, new LinearLayout.LayoutParams((int)UpActivity.scale(48), (int)UpActivity.scale(56)));
		layout.addView(alphaLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		layout.addView(newFriend, new LinearLayout.LayoutParams((int)UpActivity.scale(48), (int)UpActivity.scale(48)));
		layout.addView(selectionConfirm, new LinearLayout.LayoutParams((int)UpActivity.scale(80), (int)UpActivity.scale(50)));
		
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(new UpLine(context));
		footer.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Creates mFriends empty so the adapter can report zero rows before the first refresh.
	 */
	@Override protected void setContent(LinearLayout content)
	{
		mFriends = new ArrayList<Friend>();
        
		listView = new ListView(context);
        listView.setCacheColorHint(Color.WHITE);
        listView.setBackgroundColor(Color.WHITE);
        
        // getItem returns the position rather than the Friend, so code calling getItem gets an
        // Integer.
        mAdapter = new BaseAdapter()
		{
			@Override public int getCount()
			{
				return mFriends.size();
			}
			@Override public Object getItem(int position)
			{
				return position;
			}
			@Override public long getItemId(int position)
			{
				return position;
			}
			@Override public View getView(int position, View convertView, ViewGroup parent)
			{
				// Rows are reused. setFriend resets every callback, image and visibility each
				// time, and multi-selection also resets the check mark, so a recycled row keeps
				// nothing from its earlier friend.
				if (null == convertView)
				{
					convertView = new FriendListItem(upLayout, defaultMan, defaultWoman, selectedIcon, unselectedIcon);
				}
				final FriendListItem item = (FriendListItem)convertView;
				final Friend friend = mFriends.get(position);
				
				// Three behaviours: single pick (tap picks and closes), multi pick (tap toggles),
				// and browse (tap shares, long press opens a menu). In every mode, tapping the
				// photo opens the friend's profile.
				if (FriendManager.this.mOnFriendsSelected != null)
				{
					if (FriendManager.this.mSingleSelection)
					{
						item.setFriend(FriendManager.this, friend,
							new Runnable()
							{
								@Override public void run()
								{
									new FriendProfile(upLayout, friend);
								}
							}, new Runnable()
							{
								@Override public void run()
								{
									// The friend is appended to whatever list was passed in, and
									// the dialog closes at once with that list; there is no OK
									// step.
									if (mSelection != null) mSelection.add(friend);
									dismiss();
									mOnFriendsSelected.run(mSelection);
								}
							}, null, FriendListItem.MODE_NORMAL);
					}
					else
					{
						item.setFriend(FriendManager.this, friend,
							new Runnable()
							{
								@Override public void run()
								{
									new FriendProfile(upLayout, friend);
								}
							}, new Runnable()
							{
								@Override public void run()
								{
									// onSingleTapUp has already flipped item.selected before this
									// runs, so the flag holds the new state, and the friend is
									// added or removed to match.
									if (item.selected)
									{
										if (mSelection != null) mSelection.add(friend);
									}
									else
									{
										if (mSelection != null) mSelection.remove(friend);
									}
								}
							}, null, FriendListItem.MODE_SELECTION);
						// Sets the check mark from mSelection for the friend now bound to this
						// row.
						item.setSelected((mSelection != null)?mSelection.contains(friend):false);
					}
				}
				else
				{
					item.setFriend(FriendManager.this, friend,
						new Runnable()
						{
							@Override public void run()
							{
								new FriendProfile(upLayout, friend);
							}
						}, new Runnable()
						{
							@Override public void run()
							{
								// A tap shares with just this one friend through a new
								// single-element list.
								ArrayList<Friend> friends = new ArrayList<Friend>();
								friends.add(friend);
								new ShareList(upLayout, friends, null);
							}
						}, new OnMotionEvent()
						{
							@Override public void run(final MotionEvent event)
							{
								UpListLayout list = new UpListLayout(context);
								list.addLine(R.string.viewprofile, new Runnable()
								{
									@Override public void run()
									{
										hideCustom();
										new FriendProfile(upLayout, friend);
									}
								});
								list.addLine(R.string.changenickname, new Runnable()
								{
									@Override public void run()
									{
										hideCustom();
										showPrompt(context.getString(R.string.help_editfriend_nickname), friend.nickname, false, new OnPromptReturn()
										{
											@Override public void run(String input)
											{
												// Empty input or an unchanged nickname does nothing.
												// Otherwise the local record is updated, synced, and
												// the list reloaded.
												if ((input == null) || input.trim().equals("") || input.equals(friend.nickname)) return;
												friend.nickname = input;
												friend.update();
												friend.syncData(null, null);
												((Activity)context).runOnUiThread(new Runnable()
												{
													@Override public void run()
													{
														refresh();
													}
												});
											}
										});
									}
								});
								
								
								
								list.addLine(R.string.changegroupname, new Runnable()
								{
									@Override public void run()
									{
										hideCustom();
										UpListLayout listLayout = new UpListLayout(context);
										
										// Moving a friend offers each existing group plus a
										// new-group prompt; the same more-than-7 scroll rule as
										// the group filter applies.
										final ArrayList<String> groups = Friend.getExistingGroup(upLayout.user);
										if (groups.size() > 0)
										{
											for (int i = 0; i < groups.size(); i++)
											{
												final String gname = groups.get(i);
												listLayout.addLine(Friend.getGroupName(context, gname), new Runnable()
												{
													@Override public void run()
													{
														hideCustom();
														friend.groupname = gname;
														friend.update();
														friend.syncData(null, null);
														refresh();
													}
												});
											}
										}
										
										listLayout.addLine(R.string.group_new, new Runnable()
										{
											@Override public void run()
											{
												hideCustom();
												showPrompt(context.getString(R.string.group_newhelp), friend.nickname, false, new OnPromptReturn()
												{
													@Override public void run(String input)
													{
														if ((input == null) || input.trim().equals("")) return;
														// A new group name is accepted only if getGroupName
														// returns it unchanged; any name that getGroupName
														// maps to a different display text is refused.
														if (!Friend.getGroupName(context, input).equals(input))
														{
															showMessage(context.getString(R.string.group_illegal));
															return;
														}
														friend.groupname = input;
														friend.update();
														friend.syncData(null, null);
														((Activity)context).runOnUiThread(new Runnable()
														{
															@Override public void run()
															{
																refresh();
															}
														});
													}
												});
											}
										});
										
										if (groups.size() > 7)
										{
											ScrollView scrollView = new ScrollView(context);
											scrollView.addView(listLayout);
											scrollView.setBackgroundColor(Color.TRANSPARENT);
											scrollView.setVerticalScrollBarEnabled(false);
											scrollView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 320));
											showCustom(scrollView, null, false);
										}
										else
										{
											showCustom(listLayout, null, false);
										}
									}
								});
								// The menu offers one toggle: a blacklisted friend can be moved
								// back to "default", and any other friend can be blacklisted after
								// a confirmation.
								if (friend.groupname.equals("blacklist"))
								{
									list.addLine(R.string.group_cancelblack, new Runnable()
									{
										@Override public void run()
										{
											hideCustom();
											friend.groupname = "default";
											friend.update();
											friend.syncData(null, null);
											refresh();
										}
									});
								}
								else
								{
									list.addLine(R.string.group_setblack, new Runnable()
									{
										@Override public void run()
										{
											hideCustom();
											// The help text contains the word "nickname", which is
											// replaced with this friend's nickname before the
											// confirmation is shown.
											showConfirm(context.getString(R.string.help_blackfriend).replace("nickname", friend.nickname),
													new Runnable()
											{
												@Override public void run()
												{
													friend.groupname = "blacklist";
													friend.update();
													friend.syncData(null, null);
													refresh();
												}
											});
										}
									});
								}
								
								list.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable()
								{
									@Override public void run()
									{
										hideCustom();
										showConfirm(context.getString(R.string.help_deletefriend).replace("nickname", friend.nickname),
												new Runnable()
										{
											@Override public void run()
											{
												hideConfirm();
												showProgress();
												Thread thread = new Thread()
												{
													@Override public void run()
													{
														// The delete request identifies the friend by id and
														// encoded name plus the owner's request arguments,
														// and runs on a worker thread because
														// Utilities.getContent is a network read.
														String url = 
															"http://api.example/user/friendDelete.php?" +
															"friendid=" + friend.id + "&" +
															"friendname=" + Uri.encode(friend.name) + "&" +
															friend.user.getUrlGetArgu();
														String rtn = Utilities.getContent(
																context, url,
																new LogListeners.LogListener()
														{
															@Override public void run(Context context, Browser browser, int type, String message)
															{
																Storage.log("FriendManager.removeFriend", type, message, friend.user.id);
															}
														}, "UTF-8");
														// An answer other than "_OK_", including null, is
														// logged. Either way, the code goes on to remove the
														// local record and reload the list.
														if ((rtn == null) || !rtn.equals("_OK_"))
														{
															FriendManager.this.hideProgress();
															Storage.log("FriendManager.removeFriend", 2, "Null return from server.", friend.user.id);
														}
														friend.remove();
														FriendManager.this.hideProgress();
														((Activity)context).runOnUiThread(new Runnable()
														{
															@Override public void run()
															{
																refresh();
															}
														});
													}
												};
												thread.start();
											}
										});
									}
								});
								showCustom(list, null, false);
							}
						},
						FriendListItem.MODE_NORMAL);
				}
				return convertView;
			}
		};
		listView.setAdapter(mAdapter);
		content.addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Loads the current group's friends on the calling thread, then swaps the list and updates the
	 * title and button visibility on the UI thread before notifying the adapter.
	 */
	public void refresh()
	{
		final ArrayList<Friend> friends = Friend.list(upLayout.user, groupName);
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				mFriends = friends;
				FriendManager.this.frame.buttons.setVisibility(mSingleSelection?View.GONE:View.VISIBLE);
				FriendManager.this.titleView.setText(Friend.getGroupName(context, groupName));
				// Visibility rules: browse shows the add button and hides OK; multi-selection
				// shows OK and hides add; single-selection hides both.
				if (FriendManager.this.mOnFriendsSelected != null)
				{
					if (mSingleSelection)
					{
						FriendManager.this.selectionConfirm.setVisibility(View.GONE);
						FriendManager.this.newFriend.setVisibility(View.GONE);
					}
					else
					{
						FriendManager.this.selectionConfirm.setVisibility(View.VISIBLE);
						FriendManager.this.newFriend.setVisibility(View.GONE);
					}
				}
				else
				{
					FriendManager.this.selectionConfirm.setVisibility(View.GONE);
					FriendManager.this.newFriend.setVisibility(View.VISIBLE);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Changes the filter and reloads; the back action compares this field with the starting group.
	 */
	public void setGroup(String gname)
	{
		this.groupName = gname;
		this.refresh();
	}
	
	/**
	 * Receives the picked friends; in both pick modes the list passed is mSelection itself.
	 */
	public static interface OnFriendsSelected
	{
		public void run(ArrayList<Friend> friends);
	}
	
	/**
	 * One friend row: the photo button, a line with nickname, grade, property and check mark, a
	 * line with group tag, name and last-seen time, then the slogan. The three modes choose which
	 * of these are visible.
	 */
	public static class FriendListItem extends LinearLayout
	{
		/**
		 * Modes are compared with ==, so they must keep distinct values.
		 */
		public static int MODE_NORMAL = 0;
		public static int MODE_SIMPLE = 1;
		public static int MODE_SELECTION = 2;
		
		public final ImageButton icon;
		public final TextView nickname;
		public final ImageView gradeIcon;
		public final TextView grade;
		public final ImageView propertyIcon;
		public final TextView property;
		public final ImageView selectionIcon;
		public final UpRoundRectText group;
		public final TextView name;
		public final TextView before;
		public final TextView slogan;
		
		final Bitmap mDefaultMan;
		final Bitmap mDefaultWoman;
		final Bitmap mSelectedIcon;
		final Bitmap mUnselectedIcon;
		final UpLayout mUpLayout;
		
		/**
		 * Set by setFriend when the friend has a photo, and nulled when they do not. Both click
		 * handlers and the photo-loaded callback read it.
		 */
		CachableImage mCachableImage = null;
		Runnable runnable = null;
		Runnable iconRunnable = null;
		OnMotionEvent longPressRunnable = null;
		public boolean selected = false;
		
		public FriendListItem(UpLayout upLayout, Bitmap defaultMan, Bitmap defaultWoman, Bitmap selectedIcon, Bitmap unselectedIcon)
		{
			super(upLayout.getContext());
			final Context context = upLayout.getContext();
			mUpLayout = upLayout;
			mDefaultMan = defaultMan;
			mDefaultWoman = defaultWoman;
			mSelectedIcon = selectedIcon;
			mUnselectedIcon = unselectedIcon;
			
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(15, 10, 15, 10);
			this.setBackgroundColor(Color.WHITE);
			
			// A tap on the photo runs iconRunnable if set; otherwise it opens the cached photo
			// file in ImageViewer, and only when a cache path exists.
			icon = new ImageButton(context, R.drawable.man, new Runnable()
			{
				@Override public void run()
				{
					try
					{
						if (iconRunnable != null)
						{
							iconRunnable.run();
						}
						else if (mCachableImage != null)
						{
							String photoPath = mCachableImage.getCachePath();
							if (photoPath != null) ImageViewer.view(mUpLayout, photoPath);
						}
					}
					catch (Exception e) {}
				}
			});
			icon.setRoundRectColor(Color.WHITE);
			this.addView(icon, new LinearLayout.LayoutParams((int)UpActivity.scale(96), (int)UpActivity.scale(96)));
			
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(10, 0, 10, 0);
			
			LinearLayout line1 = new LinearLayout(context);
			line1.setBackgroundColor(Color.TRANSPARENT);
			line1.setOrientation(LinearLayout.HORIZONTAL);
			nickname = new TextView(context);
			nickname.setTextColor(Color.DKGRAY);
			nickname.setBackgroundColor(Color.TRANSPARENT);
			nickname.setTextSize(16);
			nickname.setPadding(0, 0, 10, 0);
			
			gradeIcon = new ImageView(context);
			gradeIcon.setImageResource(R.drawable.grade);
			grade = new TextView(context);
			grade.setTextColor(Color.DKGRAY);
			grade.setBackgroundColor(Color.TRANSPARENT);
			grade.setTextSize(12);
			grade.setGravity(Gravity.CENTER_VERTICAL);
			grade.setPadding(0, 0, 10, 0);
			
			propertyIcon = new ImageView(context);
			propertyIcon.setImageResource(R.drawable.money);
			property = new TextView(context);
			property.setTextColor(Color.DKGRAY);
			property.setBackgroundColor(Color.TRANSPARENT);
			property.setTextSize(12);
			property.setGravity(Gravity.CENTER_VERTICAL);
			
			selectionIcon = new ImageView(context);
			selectionIcon.setImageBitmap(unselectedIcon);
			selectionIcon.setVisibility(View.GONE);
			
			line1.addView(nickname, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			line1.addView(gradeIcon, new LinearLayout.LayoutParams(32, 32));
			line1.addView(grade, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			line1.addView(propertyIcon, new LinearLayout.LayoutParams(32, 32));
			line1.addView(property, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			line1.addView(selectionIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));	
			
			layout.addView(line1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			LinearLayout line2 = new LinearLayout(context);
			line2.setBackgroundColor(Color.TRANSPARENT);
			line2.setOrientation(LinearLayout.HORIZONTAL);
			line2.setPadding(0, 5, 0, 0);
			group = new UpRoundRectText(context);
			name = new TextView(context);
			name.setTextColor(Color.GRAY);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(12);
			name.setPadding(10, 0, 10, 0);
			before = new TextView(context);
			before.setTextColor(Color.DKGRAY);
			before.setBackgroundColor(Color.TRANSPARENT);
			before.setTextSize(12);
			
			line2.addView(group, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			line2.addView(name, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			line2.addView(before, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			layout.addView(line2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			slogan = new TextView(context);
			slogan.setTextColor(Color.GRAY);
			slogan.setBackgroundColor(Color.TRANSPARENT);
			slogan.setTextSize(12);
			slogan.setSingleLine(true);
			slogan.setPadding(0, 5, 0, 0);
			layout.addView(slogan, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			this.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			
			this.setClickable(true);
			// Long press vibrates 25 ms, clears the pressed highlight and runs longPressRunnable
			// with the event. Single tap flips selected and then runs runnable, or shows the photo
			// when no runnable is set.
			final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener()
			{
				public boolean onDown(MotionEvent e)
				{
					return false;
				}
				public boolean onFling(MotionEvent event1, MotionEvent e2, float velocityX, float velocityY)
				{
					return false;
				}
				public void onLongPress(final MotionEvent event)
				{
					Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(25);
					if (longPressRunnable != null)
					{
						setBackgroundColor(Color.WHITE);
						icon.setRoundRectColor(Color.WHITE);
						postInvalidate();
						longPressRunnable.run(event);
					}
				}
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					return false;
				}
				public void onShowPress(MotionEvent e)
				{
					return;
				}
				public boolean onSingleTapUp(MotionEvent e)
				{
					// The toggle happens in every mode, but only multi-selection shows the check
					// mark and reads the flag.
					setSelected(!selected);
					
					if (runnable != null)
					{
						runnable.run();
					}
					else if (mCachableImage != null)
					{
						String photoPath = mCachableImage.getCachePath();
						if (photoPath != null) ImageViewer.view(mUpLayout, photoPath);
					}
					return false;
				}
			});
			// Handles the pressed highlight itself: down tints the row, while up, cancel, or
			// moving outside the row's bounds restore white. Every event is then passed to the
			// gesture detector.
			this.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN)
					{
						setBackgroundColor(UpLineLayout.SELECTED_COLOR);
						icon.setRoundRectColor(UpLineLayout.SELECTED_COLOR);
					}
					else if (action == MotionEvent.ACTION_UP)
					{
						setBackgroundColor(Color.WHITE);
						icon.setRoundRectColor(Color.WHITE);
					}
					else if (action == MotionEvent.ACTION_MOVE)
					{
						float x = event.getX();
				        float y = event.getY();
						if ((x < 0) || (x > v.getWidth()) || (y < 0) || (y > v.getHeight()))
						{
							setBackgroundColor(Color.WHITE);
							icon.setRoundRectColor(Color.WHITE);
						}
					}
					else if (action == MotionEvent.ACTION_CANCEL)
					{
						setBackgroundColor(Color.WHITE);
						icon.setRoundRectColor(Color.WHITE);
					}
					return gestureDetector.onTouchEvent(event);
				}
			});
		}
		
		/**
		 * Rebinds a possibly recycled row to one friend. Any of the three callbacks may be null,
		 * and mode picks the visible fields.
		 */
		public void setFriend(final FriendManager friendManager, final Friend friend, final Runnable iconRunnable, final Runnable runnable, final OnMotionEvent longPressRunnable, int mode)
		{
			this.iconRunnable = iconRunnable;
			this.runnable = runnable;
			this.longPressRunnable = longPressRunnable;
			
			// With a non-blank photo URL, a CachableImage loads it and the icon shows any cached
			// bitmap now or the default face; once the image is cached, the callback swaps in the
			// photo on the UI thread.
			if ((friend.profile.photo != null) && !friend.profile.photo.trim().equals(""))
			{
				mCachableImage = new CachableImage(mUpLayout.getBrowser(), mUpLayout.user.id,
					null, null, friend.profile.photo, new CachableImage.OnCached()
				{
					@Override public void run(String localPath, String fromUrl)
					{
						// If the row was rebound to a friend without a photo in the meantime,
						// mCachableImage is null and the late callback does nothing.
						if (mCachableImage == null) return;
						((Activity)getContext()).runOnUiThread(new Runnable()
						{
							@Override public void run()
							{
								try
								{
									// profile.sex of 1 picks the woman placeholder; any other
									// value picks the man.
									Bitmap b = mCachableImage.getBitmap((friend.profile.sex == 1)?mDefaultWoman:mDefaultMan);
									if (b != null) icon.setImageBitmap(b);
								}
								catch (Exception e) {}
							}
						});
					}
				});
				Bitmap b = mCachableImage.getBitmap((friend.profile.sex == 1)?mDefaultWoman:mDefaultMan);
				if (b != null)
				{
					icon.setImageBitmap(b);
				}
				else
				{
					icon.setImageBitmap((friend.profile.sex == 1)?mDefaultWoman:mDefaultMan);
				}
			}
			else
			{
				mCachableImage = null;
				icon.setImageBitmap((friend.profile.sex == 1)?mDefaultWoman:mDefaultMan);
			}
			
			nickname.setText(friend.nickname);
			name.setText(friend.name);
			group.paint.setColor(friend.getGroupNameColor());
			group.setText(friend.getShortGroupName());
			group.setClickRunnable(new Runnable()
			{
				@Override public void run()
				{
					// Tapping the group tag filters the dialog to that friend's group; rows built
					// with no manager ignore the tap.
					if (friendManager != null) friendManager.setGroup(friend.groupname);
				}
			});
			if ((friend.profile.slogan == null) || friend.profile.slogan.trim().equals(""))
			{
				slogan.setText("");
			}
			else
			{
				// Slogans under 18 characters are shown whole; longer ones are cut to 16
				// characters plus "...". Example: a 20-character slogan shows as 19 characters.
				String s = (friend.profile.slogan.length() < 18)?
					friend.profile.slogan
					:
					friend.profile.slogan.subSequence(0,16) + "...";
				slogan.setText(s);
			}
			before.setText(friend.profile.getLastTime(getContext()));
			grade.setText(String.valueOf(friend.profile.grade));
			property.setText(String.valueOf(friend.profile.property));
			
			// Normal shows grade, property and slogan; simple hides all of these; selection hides
			// grade and property but shows the slogan and check mark.
			if (mode == FriendListItem.MODE_NORMAL)
			{
				gradeIcon.setVisibility(View.VISIBLE);
				grade.setVisibility(View.VISIBLE);
				propertyIcon.setVisibility(View.VISIBLE);
				property.setVisibility(View.VISIBLE);
				slogan.setVisibility(View.VISIBLE);
				selectionIcon.setVisibility(View.GONE);
			}
			else if (mode == FriendListItem.MODE_SIMPLE)
			{
				gradeIcon.setVisibility(View.GONE);
				grade.setVisibility(View.GONE);
				propertyIcon.setVisibility(View.GONE);
				property.setVisibility(View.GONE);
				slogan.setVisibility(View.GONE);
				selectionIcon.setVisibility(View.GONE);
			}
			else if (mode == FriendListItem.MODE_SELECTION)
			{
				gradeIcon.setVisibility(View.GONE);
				grade.setVisibility(View.GONE);
				propertyIcon.setVisibility(View.GONE);
				property.setVisibility(View.GONE);
				slogan.setVisibility(View.VISIBLE);
				selectionIcon.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * The flag changes at once, so the tap callback that follows reads the new value; only the
		 * check-mark image update is posted to the UI thread.
		 */
		public void setSelected(boolean select)
		{
			selected = select;
			((Activity)getContext()).runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					selectionIcon.setImageBitmap(selected?mSelectedIcon:mUnselectedIcon);
				}
			});
		}
	}
}
