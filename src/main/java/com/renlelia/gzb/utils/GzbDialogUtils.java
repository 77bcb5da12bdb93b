/*
 * Builds and shows the app's dialogs: plain alerts, a spinner that cannot be cancelled, input
 * dialogs that forward messages to a typed-in recipient, two-button confirm boxes, a paid-call
 * warning, a permission prompt that opens app settings, and an urgent notice. Two dialog engines
 * are mixed: MaterialDialog builders, and GzbAlertDialog.Builder driven by a layout resource. Each
 * helper routes button presses to View.OnClickListener callbacks passed in by the caller. Several
 * helpers return null without showing anything when ContextUtils reports the activity destroyed,
 * so callers must accept a null Dialog.
 */
package com.renlelia.gzb.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.ui.dialog.GzbAlertDialog;
import com.renlelia.gzb.ui.dialog.GzbAlertDialog.Builder;

import java.util.List;

public class GzbDialogUtils{

	private final static String TAG = GzbDialogUtils.class.getSimpleName();

	/**
	 * One-button tip box with the shared tip title; no button callback is attached, and it is
	 * returned already shown.
	 */
	public static Dialog showAlertDialog(Context context, String message, String positiveButtonText, boolean isCancelable) {
		return new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(message)
				.cancelable(isCancelable)
				.positiveText(positiveButtonText)
				.show();
	}

	/**
	 * Shorthand for the three-argument overload, passing an empty title.
	 */
	public static Dialog showProgressDialog(Context context, String message) {
	    return showProgressDialog(context, "", message);
	}
	/**
	 * Inflates the "doing" layout, writes the message into its tip view, wraps it in a light
	 * MaterialDialog that cannot be cancelled, restyles the spinner and shows it. Back presses and
	 * outside touches do not close it, so the caller must keep the returned dialog and dismiss it.
	 */
	public static Dialog showProgressDialog(Context context, String title, String message) {
	    View doinigView = LayoutInflater.from(context).inflate(R.layout.gzb_dialog_doing, null);
        TextView tvMessage = (TextView) doinigView.findViewById(R.id.tip);
        tvMessage.setText(message);

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .customView(doinigView, false)
                .cancelable(false)
                .build();

        // Must come after build(), because getCustomView only returns the inflated layout once the
        // dialog exists, and before show() so the first frame already has the styled spinner.
        setupProgressbarStyle(dialog);

        if (!dialog.isShowing()) {
                dialog.show();
        }

        return dialog;
	}

    /**
     * Swaps the spinner's indeterminate drawable for a CircularProgressDrawable. Its colour is the
     * theme's colorAccent, or md_material_blue_600 when the attribute does not resolve, and its
     * stroke comes from circular_progress_border. The custom view must contain progressBar1.
     */
    private static void setupProgressbarStyle(MaterialDialog dialog) {
        Context context = dialog.getContext();
        ProgressBar pb = (ProgressBar) dialog.getCustomView().findViewById(R.id.progressBar1);
        int mColor = context.getResources().getColor(R.color.md_material_blue_600);
        mColor = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(context, R.attr.colorAccent, mColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mColor = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(context, R.attr.colorAccent, mColor);
        pb.setIndeterminateDrawable(new CircularProgressDrawable(mColor, context.getResources()
                .getDimension(R.dimen.circular_progress_border)));
    }


    /**
     * Forward dialog with two fields, recipient id and conversation type. On OK it forwards the
     * single message messageId. Returns null without building anything if the activity is
     * destroyed.
     */
    public static Dialog showInputDialog(final Context context, final String messageId) {
    		if (ContextUtils.isActivityDestroyed(context)) {
    			return null;
    		}
    		final View view = LayoutInflater.from(context).inflate(R.layout.gzb_dialog_intput_content, null);
			TextInputLayout text_input_layout = (TextInputLayout) view.findViewById(R.id.text_input_layout);
			TextInputLayout conversation_type_layout = (TextInputLayout) view.findViewById(R.id.conversation_type_layout);
			text_input_layout.setHint(context.getResources().getString(R.string.hint_sigle_chat));
			conversation_type_layout.setHint(context.getResources().getString(R.string.hint_conversation_type));
			GzbAlertDialog dialog = new Builder(R.layout.gzb_alert_dialog_forward, context)
				.setTitle(R.string.tip)
                .setView(view)
				.setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
				.setPositiveButton( R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both fields are read at click time from the inflated view, so
								// they hold whatever the user last typed.
								String input_text = ((EditText) view.findViewById(R.id.input_text)).getText().toString();
								String conversation_type_text = ((EditText) view.findViewById(R.id.conversation_type_text)).getText().toString();
								// An empty recipient sends nothing and shows no toast.
								if (!TextUtils.isEmpty(input_text)) {
									// Only the exact text "1" selects a private chat. Any other
									// value, such as "2", " 1" or an empty field, forwards as a
									// chatroom.
									if (conversation_type_text.equals("1")) {
										// For a private target the recipient's vCard subscription
										// is requested before the forward call.
										GzbIMClient.getInstance().contactModule().subscribeVCard(input_text);
										GzbIMClient.getInstance().chatMessageModule().forwardMessage(messageId, input_text, GzbConversationType.PRIVATE, null);
									} else {
										GzbIMClient.getInstance().chatMessageModule().forwardMessage(messageId, input_text, GzbConversationType.CHATROOM, null);
									}
									// The success toast follows the calls directly; nothing here
									// waits for a forwarding result.
									ToastUtils.showToast(context, R.string.do_succ, Toast.LENGTH_SHORT);
								}
							}
						}).show();
			return dialog;
    }

	/**
	 * Same flow as the single-message overload, but forwards the whole id list. It takes an
	 * Activity and does not check whether it is destroyed.
	 */
	public static Dialog showInputDialog(final Activity context, final List<String> messageIdList) {
			final View view = LayoutInflater.from(context).inflate(R.layout.gzb_dialog_intput_content, null);
			TextInputLayout text_input_layout = (TextInputLayout) view.findViewById(R.id.text_input_layout);
			TextInputLayout conversation_type_layout = (TextInputLayout) view.findViewById(R.id.conversation_type_layout);
			text_input_layout.setHint(context.getResources().getString(R.string.hint_sigle_chat));
			conversation_type_layout.setHint(context.getResources().getString(R.string.hint_conversation_type));
			GzbAlertDialog dialog = new Builder(R.layout.gzb_alert_dialog_forward, context)
					.setTitle(R.string.tip)
					.setView(view)
					.setCancelable(true)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String input_text = ((EditText) view.findViewById(R.id.input_text)).getText().toString();
									String conversation_type_text = ((EditText) view.findViewById(R.id.conversation_type_text)).getText().toString();
									if (!TextUtils.isEmpty(input_text)) {
										if (conversation_type_text.equals("1")) {
											GzbIMClient.getInstance().contactModule().subscribeVCard(input_text);
											GzbIMClient.getInstance().chatMessageModule().forwardMessage(messageIdList, input_text, GzbConversationType.PRIVATE, null);
										} else {
											GzbIMClient.getInstance().chatMessageModule().forwardMessage(messageIdList, input_text, GzbConversationType.CHATROOM, null);
										}
										ToastUtils.showToast(context, R.string.do_succ, Toast.LENGTH_SHORT);
									}
								}
							}).show();
			return dialog;
	}
	
	/**
	 * 消息提醒框
	 * @param context
	 * @param title 标题
	 * @param message 消息
	 * @param leftStr 左边按钮的显示文本
	 * @param rightStr 右边按钮的显示文本
	 * @param leftBtnClickListener
	 * @param rightBtnClickListener
	 * @return
	 */
	public static Dialog showCommonDialog(Context context, String title, String message, String leftStr, String rightStr,
			final View.OnClickListener leftBtnClickListener,final View.OnClickListener rightBtnClickListener) {
		// Uses the common alert layout; title, message and cancel behaviour are set before the
		// optional buttons.
		Builder builder = new Builder(R.layout.gzb_alert_dialog_common, context);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(true);

		// A null or empty label leaves that button out. For example, leftStr "" with rightStr "OK"
		// gives a dialog with only the right button.
		if (!TextUtils.isEmpty(leftStr)) {
			builder.setNegativeButton(leftStr,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (leftBtnClickListener != null) {
						// The caller's listener receives null instead of a view, so it must not
						// use its argument.
						leftBtnClickListener.onClick(null);
					}
				}
			});
		}
		if (!TextUtils.isEmpty(rightStr)) {
			builder.setPositiveButton(rightStr,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (rightBtnClickListener != null) {
						rightBtnClickListener.onClick(null);
					}
				}
			});
		}
		// Returned created but not shown; the caller must call show().
		return builder.create();
	}

	/**
	 * 消息提醒框，可指定是否可取消
	 */
	public static Dialog showCommonDialog(Context context, String title, String message, boolean cancelable,
			String leftStr, String rightStr,
			final View.OnClickListener leftBtnClickListener,final View.OnClickListener rightBtnClickListener) {
		// Same as the previous overload, except the caller decides whether back and outside
		// touches close it; also returned unshown.
		Builder builder = new Builder(R.layout.gzb_alert_dialog_common, context);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable);

		if (!TextUtils.isEmpty(leftStr)) {
			builder.setNegativeButton(leftStr,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (leftBtnClickListener != null) {
						leftBtnClickListener.onClick(null);
					}
				}
			});
		}
		if (!TextUtils.isEmpty(rightStr)) {
			builder.setPositiveButton(rightStr,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (rightBtnClickListener != null) {
						rightBtnClickListener.onClick(null);
					}
				}
			});
		}
		return builder.create();
	}
	
	/**
	 * MaterialDialog tip with a single OK button, returned already shown, or null when the
	 * activity is destroyed.
	 */
	public static Dialog showCommonDialog(Context context, String message, boolean cancelable,
			final View.OnClickListener positiveButtonClickListener) {
		if (ContextUtils.isActivityDestroyed(context)) {
			return null;
		}

        return new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(message)
                .cancelable(cancelable)
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Calling super first keeps the library's default positive handling before
                        // the caller's code runs.
                        super.onPositive(dialog);
                        if (positiveButtonClickListener != null) {
                            // Unlike the GzbAlertDialog variants, this listener receives the real
                            // positive action button view.
                            View positiveView = dialog.getActionButton(DialogAction.POSITIVE);
                            positiveButtonClickListener.onClick(positiveView);
                        }

                    }

                })
                .show();
	}

	/**
	 * Single-OK notice that back presses and outside touches cannot close. The listener gets null
	 * as its view.
	 */
	public static Dialog showCommonDialog(Context context, String message,
										  final View.OnClickListener onClickListener) {
		if (ContextUtils.isActivityDestroyed(context)) {
			return null;
		}

		GzbAlertDialog dialog = new Builder(R.layout.gzb_alert_dialog_common, context)
				.setTitle(R.string.tip).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (onClickListener != null) {
							onClickListener.onClick(null);
						}
					}
				}).show();
		return dialog;
	}

	/**
	 * Warns that calling may cost money and dials phoneNum through PhoneUtil only if the user
	 * picks yes. Does nothing when the activity is destroyed.
	 */
	public static void showPhoneTips(final Activity context ,final String phoneNum){
		if (!ContextUtils.isActivityDestroyed(context)) {
			new MaterialDialog.Builder(context)
					.theme(Theme.LIGHT)
					.title(R.string.tip)
					.content(R.string.phone_will_cost)
					.positiveText(R.string.yes)
					.negativeText(R.string.no)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							super.onPositive(dialog);
							PhoneUtil.callPhone(context, phoneNum);
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							super.onNegative(dialog);
						}
					})
					.build()
					.show();
		}
	}


	/**
	 * Permission-denied prompt that cannot be cancelled, so the user must pick either the settings
	 * button or cancel.
	 */
	public static void showPermissionsDeniedDialog(Context context,
							String message,
							final View.OnClickListener positiveButtonClickListener,
							final View.OnClickListener negativeButtonClickListener) {

		final Context finalContext = context;

		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.apply_for_permission_dialog_title)
				.content(message)
				.positiveText(R.string.goto_to_app_list_in_setting)
				.negativeText(R.string.cancel)
				.cancelable(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {

						super.onPositive(dialog);
						//应用管理设置界面
					 	Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
					 	// NEW_TASK is required for startActivity when the context is not an
					 	// Activity, such as an application context.
					 	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 	// The settings screen is launched before the caller's listener runs.
					 	finalContext.startActivity(intent);

						if (positiveButtonClickListener != null) {
							View positiveView = dialog.getActionButton(DialogAction.POSITIVE);
							positiveButtonClickListener.onClick(positiveView);
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog) {

						super.onNegative(dialog);

						if (negativeButtonClickListener != null) {
							View negativeView = dialog.getActionButton(DialogAction.NEGATIVE);
							negativeButtonClickListener.onClick(negativeView);
						}
					}
				}).build();

		// An Activity that is finishing gets no dialog, because attaching a window to it can fail.
		// Contexts that are not Activities show the dialog without this check.
		if (context instanceof Activity) {
			if (!((Activity) context).isFinishing()) {

				dialog.show();
			}

		} else {

			dialog.show();
		}
	}


	/**
	 * Urgent notice with a custom header holding title, publisher and publish time, closed only by
	 * its button. Returns null when the activity is destroyed.
	 */
	public static Dialog showUrgentNotice(Context context, String title, String publisher, String publishTime,
										  String message, String positiveButtonText,
										  final View.OnClickListener positiveButtonClickListener){
		if (ContextUtils.isActivityDestroyed(context)) {
			return null;
		}

		View customTitle = LayoutInflater.from(context).inflate(R.layout.gzb_urgent_notice_dialog_title, null);
		TextView mTitle = (TextView) customTitle.findViewById(R.id.title);
		TextView mPublisher = (TextView) customTitle.findViewById(R.id.publisher);
		TextView mPublishTime = (TextView) customTitle.findViewById(R.id.publish_time);

		mTitle.setText(title);
		// Each label is joined to its value with a full-width colon.
		mPublisher.setText(context.getResources().getString(R.string.gzb_mem_user) +"："+ publisher);
		mPublishTime.setText(context.getString(R.string.gzb_mem_time) + "："+publishTime);

		// An empty publisher hides its row; the time row stays visible even when publishTime is
		// empty.
		if (TextUtils.isEmpty(publisher)) {
			mPublisher.setVisibility(View.GONE);
		} else {
			mPublisher.setVisibility(View.VISIBLE);
		}
		GzbAlertDialog dialog = new Builder(R.layout.gzb_alert_dialog_common, context).setCustomTitle(customTitle)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (positiveButtonClickListener != null) {
							positiveButtonClickListener.onClick(null);
						}
					}
				}).create();
		// Created and shown in separate steps so the message view can be looked up in the window
		// afterwards.
		dialog.show();

		if (dialog.getWindow() != null) {
			// The custom layout may lack android.R.id.message; the null and type checks then leave
			// the text colour as it is.
			View messageView = dialog.getWindow().findViewById(android.R.id.message);
			if(messageView != null && messageView instanceof TextView) {
				TextView textView = (TextView) messageView;
				// Opaque near-black ARGB colour for the message text.
				textView.setTextColor(0xFF111111);

			}
		}

		return dialog;
	}
}
