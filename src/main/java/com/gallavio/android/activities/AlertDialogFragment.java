package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.R;
import com.gallavio.util.Log;

import java.lang.reflect.Field;

/**
 * The kind of dialog is picked by the int type in the arguments Bundle. Listeners and the views
 * factory are kept in fields, not in the Bundle, so they are not saved with the arguments.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final int DIALOG_INFO = 1;
	private static final int DIALOG_YESNO = 2;
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_RAW = 4;
	private static final int DIALOG_EDITTEXT = 5;

	private static final String KEY_TYPE = "type";

	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";

	private static final String KEY_NEUTRAL_LABEL = "neutralLabel";

	private static final String KEY_POSITIVE_LABEL = "positiveLabel";
	private static final String KEY_NEGATIVE_LABEL = "negativeLabel";

	private static final String KEY_CANCELABLE = "cancelable";
	private static final String KEY_INDETERMINATED_PROGRESS = "indeterminateProgress";
	private static final String KEY_EDITTEXT_ID = "editTextId";

	DialogInterface.OnClickListener neutralClickListener;
	DialogInterface.OnClickListener positiveClickListener;
	DialogInterface.OnClickListener negativeClickListener;
	DialogInterface.OnDismissListener onDismissListener;
	DialogInterface.OnCancelListener onCancelListener;
	RawDialogViewsFactory viewsFactory;
	private static final String TAG_LOG = AlertDialogFragment.class
			.getCanonicalName();
	/**
	 * The EditText that createTwoQuestionWithInputDialog gave to this edit-text dialog.
	 */
	private EditText editText;

	static AlertDialogFragment newInstance() {
		return new AlertDialogFragment();
	}

	/**
	 * The instance is retained because the listener and factory fields live only in this object. A
	 * freshly constructed fragment would have them null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes
		setRetainInstance(true);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// The listener is null for dialogs created without one, and those dialogs are never
		// cancelable.
		if (onCancelListener != null) {
			onCancelListener.onCancel(dialog);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A missing type reads as 0, which matches no case. The dialog then stays null, and
		// attachPainter skips it.
		int type = getArguments().getInt(KEY_TYPE);

		String title = getArguments().getString(KEY_TITLE);
		String message = getArguments().getString(KEY_MESSAGE);

		boolean cancelable = getArguments().getBoolean(KEY_CANCELABLE);
		setCancelable(cancelable);
		boolean indeterminateProgress = getArguments().getBoolean(
				KEY_INDETERMINATED_PROGRESS);

		Dialog dialog = null;

		switch (type) {
		// The body under the title and message comes from the views factory, so viewsFactory must
		// be set for this type.
		case DIALOG_INFO:
			String neutralButtonLabel = getArguments().getString(
					KEY_NEUTRAL_LABEL);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setView(viewsFactory.createBodyView(getActivity()));
			builder.setNeutralButton(neutralButtonLabel, neutralClickListener);
			builder.setCancelable(cancelable);
			dialog = builder.create();
			break;

		// The message appears as plain text under the title. createYesNoDialog always stores
		// cancelable as false.
		case DIALOG_YESNO:
			String positiveButtonLabel = getArguments().getString(
					KEY_POSITIVE_LABEL);
			String negativeButtonLabel = getArguments().getString(
					KEY_NEGATIVE_LABEL);

			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setCancelable(cancelable)
					.setPositiveButton(positiveButtonLabel,
							positiveClickListener)
					.setNegativeButton(negativeButtonLabel,
							negativeClickListener).create();
			break;

		case DIALOG_PROGRESS:

			// The factory leaves empty title and message out of the Bundle, so they read back as
			// null. isEmpty covers both null and "".
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			if (!TextUtils.isEmpty(title)) {
				progressDialog.setTitle(title);
			}
			if (!TextUtils.isEmpty(message)) {
				progressDialog.setMessage(message);
			}

			progressDialog.setIndeterminate(indeterminateProgress);
			progressDialog.setCancelable(cancelable);

			// Only the progress type receives the dismiss listener. onDestroyView clears it on a
			// retained fragment.
			progressDialog.setOnDismissListener(onDismissListener);
			progressDialog.setOnCancelListener(onCancelListener);

			dialog = progressDialog;
			break;

		case DIALOG_RAW:

			dialog = new AlertDialog.Builder(getActivity())
					.setCustomTitle(viewsFactory.createTitleView(getActivity()))
					.setView(viewsFactory.createBodyView(getActivity()))
					.setCancelable(cancelable)
					.setOnCancelListener(onCancelListener).create();
			break;
		// The body gets the EditText given to this dialog.
		case DIALOG_EDITTEXT:
			dialog = new AlertDialog.Builder(getActivity())
					.setCustomTitle(viewsFactory.createTitleView(getActivity()))
					.setView(viewsFactory.createBodyView(getActivity(),editText))
					.setCancelable(cancelable)
					.setOnCancelListener(onCancelListener).create();
			break;
		}
		
		// Tinting has to wait until the dialog is shown, because its window views do not exist
		// before that.
		attachPainter(dialog);
		
		return dialog;
	}
	
	/**
	 * Attaches a function to paint the title divider
	 * @param dialog the dialog to attach the on show listener to
	 */
	public static void attachPainter(Dialog dialog) {
		if (dialog!=null) {
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					repaintDivider(dialog);
				}
			});
		}
	}
	
	/**
	 * repaints the divider on a Dialog if it is an Actionsherlock alert dialog
	 * @param alert the dialog to repaint the divider
	 */
	private static void repaintDivider(DialogInterface alert) {
		// Any failure is only logged, and the dialog keeps its default look. Tinting starts from
		// the window root so views outside the title are reached too.
		try {
			// first search for the alert dialog title, then start looking from
			// the root view and explore it
			View dialogTitleView = findTitleView(alert);
			if (dialogTitleView!=null) {
				View parent = dialogTitleView.getRootView();
				if (parent instanceof ViewGroup) {
					tintViews((ViewGroup)parent);
				}
			}
		} catch (Exception e) {
			Log.error(TAG_LOG,
					"Unable to repaint the divider of the alert dialog, keeping as it is");
		}
	}

	/**
	 * search for the title view of an ActionSherlock dialog
	 * @param alert the alertdialog to look for the title
	 * @return the title view
	 */
	private static View findTitleView(DialogInterface alert) {
		View dialogTitle= null;
		try {
			Log.debug(TAG_LOG, "trying to set color");
			Class clazz = alert.getClass();
			clazz.getDeclaredFields();
			Log.debug(TAG_LOG, "trying to get mAlert field");
			Field mAlert = clazz.getDeclaredField("mAlert");
			mAlert.setAccessible(true);
			Object alertController = mAlert.get(alert);
			clazz = alertController.getClass();
			Log.debug(TAG_LOG, "got alert controller class, exploring fields");
			Field[] fields = clazz.getDeclaredFields();
			Log.debug(TAG_LOG, "got " + fields.length + " fields");
			Field dialogTitleViewField = clazz.getDeclaredField("mTitleView");
			dialogTitleViewField.setAccessible(true);
			dialogTitle = (View) dialogTitleViewField.get(alertController);
			if (dialogTitle == null) {
				Log.debug(TAG_LOG,"dialogtitleview is null, trying with custom title");
				dialogTitleViewField = clazz.getDeclaredField("mCustomTitleView");
				dialogTitleViewField.setAccessible(true);
				dialogTitle = (LinearLayout) dialogTitleViewField.get(alertController);
			} 
		} catch (Exception e) {
			Log.debug(TAG_LOG,
					"unable to find the title view, returning null " + e);
		}
		return dialogTitle;
	}

	/**
	 * Colours the view with the ActionBarSherlock title divider id red. If no view under parent
	 * has that id, nothing changes.
	 */
	private static void lookForDividerAndChangeColor(View parent) {
		Log.debug(
				TAG_LOG,
				"looking for the titledivider view in parent "
						+ parent.getClass().getCanonicalName()
						+ ", searching for id "+R.id.abs__titleDivider+" actionsherlock id is "+R.id.abs__titleDivider);
		View divider = parent.findViewById(R.id.abs__titleDivider);
		if (divider != null) {
			Log.debug(TAG_LOG,
					"found the titledivider view in parent "
							+ parent.getClass().getCanonicalName());
			int acolor = parent.getResources().getColor(com.gallavio.androidsync.R.color.red);
			divider.setBackgroundColor(acolor);
		} else {
			Log.debug(
					TAG_LOG,
					"unable to find the titledivider view in parent "
							+ parent.getClass().getCanonicalName());
		}
	}

	/**
	 * Depth-first walk over the whole tree. The canonical-name check matches only views whose
	 * class is exactly android.view.View, never subclasses or ViewGroups, and each match gets the
	 * accent colour.
	 */
	private static void tintViews(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				tintViews((ViewGroup)child);
			}
			if (child.getClass().getCanonicalName().equals("android.view.View")) {
				Log.debug(
						TAG_LOG,
						"child " + i
								+ " is the one that should be tinted, and has id "
								+ child.getId());
				int color = parent.getResources().getColor(com.gallavio.androidsync.R.color.accent);
				child.setBackgroundColor(color);
			}
		}
	}

	/**
	 * super.onDestroyView dismisses the dialog. Clearing the dismiss listener first keeps that
	 * dismissal, which happens during a configuration change, from removing the retained fragment.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}

		super.onDestroyView();
	}

	/**
	 * Factory class for AlertDialog availing its creation giving building
	 * blocks
	 */
	public static class Factory {

		/**
		 * Creates an informative dialog whose body comes from the view factory
		 * 
		 * @param title
		 *            the title of the dialog
		 * @param message
		 *            the message of the dialog
		 * @param neutralButtonLabel
		 *            the label of the neutral button
		 * @param viewFactory
		 *            the view factory for the body of the dialog
		 */
		public static DialogFragment createInformativeDialog(String title,
				String message, String neutralButtonLabel,
				RawDialogViewsFactory viewFactory) {
			return Factory.createInformativeDialog(title, message,
					neutralButtonLabel, null, viewFactory, false);
		}

		/**
		 * Creates an informative dialog whose body comes from the view factory
		 * 
		 * @param title
		 *            the title of the dialog
		 * @param message
		 *            the message of the dialog
		 * @param neutralButtonLabel
		 *            the label of the neutral button
		 * @param neutralClickListener
		 *            the listener for the neutral button
		 * @param viewFactory
		 *            the view factory for the body of the dialog
		 * @param cancelable
		 *            whether the dialog is cancelable
		 */
		public static DialogFragment createInformativeDialog(String title,
				String message, String neutralButtonLabel,
				DialogInterface.OnClickListener neutralClickListener,
				RawDialogViewsFactory viewFactory, boolean cancelable) {
			// Only this overload lets the caller choose cancelable. The shorter one passes false
			// and a null neutral listener.
			AlertDialogFragment dialog = AlertDialogFragment.newInstance();
			Bundle args = new Bundle();
			args.putInt(KEY_TYPE, DIALOG_INFO);
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			args.putString(KEY_NEUTRAL_LABEL, neutralButtonLabel);
			args.putBoolean(KEY_CANCELABLE, cancelable);
			dialog.setArguments(args);
			dialog.viewsFactory = viewFactory;
			dialog.neutralClickListener = neutralClickListener;
			return dialog;
		}

		/**
		 * Creates a yesNo dialog that asks a question that can be answered with
		 * no or yes
		 * 
		 * @param title
		 *            the title on the dialog
		 * @param message
		 *            the message on the dialog
		 * @param positiveButtonLabel
		 *            the label of the 'yes' button
		 * @param positiveClickListener
		 *            the listener for a click on the 'yes' button
		 * @param negativeButtonLabel
		 *            the label for the 'no' button
		 * @param negativeClickListener
		 *            the listener for a click on the 'no' button
		 */
		public static DialogFragment createYesNoDialog(String title,
				String message, String positiveButtonLabel,
				DialogInterface.OnClickListener positiveClickListener,
				String negativeButtonLabel,
				DialogInterface.OnClickListener negativeClickListener) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance();
			Bundle args = new Bundle();
			args.putInt(KEY_TYPE, DIALOG_YESNO);
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			args.putString(KEY_POSITIVE_LABEL, positiveButtonLabel);
			args.putString(KEY_NEGATIVE_LABEL, negativeButtonLabel);
			// Yes/no dialogs are never cancelable, so one of the two buttons must close them.
			args.putBoolean(KEY_CANCELABLE, false);
			dialog.setArguments(args);
			dialog.positiveClickListener = positiveClickListener;
			dialog.negativeClickListener = negativeClickListener;
			return dialog;
		}

		/**
		 * Creates a progress dialog
		 * 
		 * @param title
		 *            the title of the progress dialog
		 * @param message
		 *            the message of the progress dialog
		 * @param indeterminate
		 *            whether the progress message should be indeterminate
		 * @param onCancelListener
		 *            the optional listener for a cancel event just needed if
		 *            the progress dialog is cancellable
		 */
		public static DialogFragment createProgressDialog(String title,
				String message, boolean indeterminate,
				DialogInterface.OnCancelListener onCancelListener) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance();
			Bundle args = new Bundle();
			args.putInt(KEY_TYPE, DIALOG_PROGRESS);
			if (!TextUtils.isEmpty(title)) {
				args.putString(KEY_TITLE, title);
			}
			if (!TextUtils.isEmpty(message)) {
				args.putString(KEY_MESSAGE, message);
			}
			args.putBoolean(KEY_INDETERMINATED_PROGRESS, indeterminate);
			// The progress dialog can be cancelled only when a cancel listener is given.
			args.putBoolean(KEY_CANCELABLE, onCancelListener != null);
			dialog.setArguments(args);
			dialog.onCancelListener = onCancelListener;
			return dialog;
		}

		/**
		 * Creates a raw dialog, with title and body
		 * 
		 * @param viewFactory
		 *            the factory for the views
		 * @param onCancelListener
		 *            the optional listener for a cancel event just needed if
		 *            the dialog is cancellable
		 */
		public static DialogFragment createRawDialog(
				RawDialogViewsFactory viewFactory,
				DialogInterface.OnCancelListener onCancelListener) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance();
			Bundle args = new Bundle();
			args.putInt(KEY_TYPE, DIALOG_RAW);
			// As with progress dialogs, cancelability follows whether onCancelListener is
			// non-null.
			args.putBoolean(KEY_CANCELABLE, onCancelListener != null);
			dialog.setArguments(args);
			dialog.viewsFactory = viewFactory;
			dialog.onCancelListener = onCancelListener;
			return dialog;
		}
		public static DialogFragment createTwoQuestionWithInputDialog(
				String title,
				RawDialogViewsFactory viewFactory,
				DialogInterface.OnCancelListener onCancelListener, EditText edt) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance();
			Bundle args = new Bundle();
			args.putInt(KEY_TYPE, DIALOG_EDITTEXT);
			args.putBoolean(KEY_CANCELABLE, onCancelListener != null);
			dialog.editText = edt;
			args.putString(KEY_TITLE, title);
			dialog.setArguments(args);
			dialog.viewsFactory = viewFactory;
			dialog.onCancelListener = onCancelListener;
			return dialog;
		}
	}

	/**
	 * Interface for the factory of a custom body view for the dialog
	 */
	public interface RawDialogViewsFactory {

		/**
		 * Creates the view of the body of a raw dialog
		 * 
		 * @param activity
		 *            the activity to get resources and services from
		 */
		View createBodyView(FragmentActivity activity);
		
		/**
		 * Creates the view of the body of a raw dialog
		 * 
		 * @param activity
		 *            the activity to get resources and services from
		 */
		View createBodyView(FragmentActivity activity, EditText editText);

		/**
		 * Creates the view of the title of a raw dialog
		 * 
		 * @param activity
		 *            the activity to get resources and services from
		 */
		View createTitleView(FragmentActivity activity);
	}

}
