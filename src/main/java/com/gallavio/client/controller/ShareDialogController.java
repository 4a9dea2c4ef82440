package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * This class is in charge of managing the logic of the share dialog. Depending
 * on the platform, different kind of dialogs can be used to let the user pick
 * the sharing service. One place for this logic is the ShareDialogController.
 */
public class ShareDialogController extends OpenItemDialogController {


    /*
     * This class includes the code that populates the share dropdown menu.
     */

    protected static final String[] ENABLED_SERVICES  = { "facebook", "youtube", "twitter", "mms",
                                                          "flickr", "picasa", "mail"};


    /**
     * When true, a save option occupies the first slot of the menu.
     */
    protected boolean                  includeSaveOption;
    /**
     * When true, every service option shows an error dialog instead of sharing.
     */
    protected boolean                  hasAnyCopyrightedItem;

    /**
     * Create a controller with the list of items to handle.
     *
     * @param itemsIds the list of ids
     * @param sourcePlugin the source in which the item lives
     * @param screen the screen that is controlling this view. We need this value to pass
     *                it as the parent screen for the dialogs in the context.
     * @param controller the controller
     * @param includeSaveOption flag to know if save option has to be added to our menu
     * @param hasAnyCopyrightedItem flag to know if the selection to be shared has at least
     *                              one item that cannot be shared
     */
    public ShareDialogController(Vector itemsIds, SourcePlugin sourcePlugin, Screen screen,
                                 Controller controller, boolean includeSaveOption,
                                 boolean hasAnyCopyrightedItem) {
        super(itemsIds, sourcePlugin, screen, controller);
        this.includeSaveOption = includeSaveOption;
        this.hasAnyCopyrightedItem = hasAnyCopyrightedItem;
    }

    /**
     * Builds the list of options with the supported share services.
     *
     * Note that the save option, when needed, is put in the first place.
     *
     * @return the list of options with the built in ones
     */
    protected DialogOption[] getDropdownShareOptions() {
        // A null result means the service cache is empty. A refresh is started, the user is told,
        // and this call shows only the save option. The refreshed services are not used until the
        // next call.
        Vector services = getSupportedServices();
        if (services == null) {
            // we probably haven't cached any services yet, so let's try to refresh their details
            controller.getExternalServiceCache().refreshServiceCache();

            // Inform the user
            controller.getDisplayManager().showMessage(screen,
                    localization.getLanguage("share_via_service_retrying"));

            // Show the rest of the list without services option
            services = new Vector();
        }
        // For example, three services plus the save option give four slots.
        int optionsCount = services.size() + (includeSaveOption ? 1 : 0);
        DialogOption[] options = new DialogOption[optionsCount];

        // Create add the save option to our menu
        int i = 0;
        if (includeSaveOption) {
            // Java evaluates options[i] while i is still 0, before ++i runs. So the save option
            // sits at index 0 with value 1, and the services start at index 1.
            options[i] = getSaveOption(++i);
        }

        // add share options for all our supported services
        for (int j = 0; j < services.size(); j++) {
            Service service = (Service) services.get(j);
            String label;
            // mms uses a label without the service name, mail uses the share-via wording, and all
            // other services use the send-to wording.
            if (service.getServiceName().equals("mms")) {
                label = localization.getLanguage("share_option_send_to_mms_service");
            } else if (service.getServiceName().equals("mail")) {
                label = localization.getLanguage("share_option_share_via_service");
                label = StringUtil.replaceAll(label, "${SERVICE_NAME}", service.getDisplayName());
            } else {
                label = localization.getLanguage("share_option_send_to_service");
                label = StringUtil.replaceAll(label, "${SERVICE_NAME}", service.getDisplayName());
            }
            // Each service option's value equals its array position.
            options[i + j] = getOptionForShareService(i+j, service, label);
        }
        return options;
    }

    /**
     * Returns an option that shares the selected items with the given service.
     *
     * @param value the option value
     * @param service the service to share with
     * @param label the option label
     * @return the share option
     */
    private DialogOption getOptionForShareService(int value, final Service service, String label) {
        return new DialogOption(displayManager, screen, service.getServiceName(), label, value) {
            public void onClick() {
                if (hasAnyCopyrightedItem){
                    String cannotShareMessage = localization.
                        getLanguageWithSource("copyright_item_share_error_long",
                        sourcePlugin.getTag());
                    Log.error(TAG_LOG, "Cannot share item");
                    String okMessage = localization.getLanguage("dialog_ok");
                    displayManager.showOkDialog(screen,
                            cannotShareMessage,
                            okMessage);

                    return;
                }
                // The ids are copied into a new Vector so the handler does not work on this
                // controller's list.
                Vector items = new Vector();
                items.addAll(itemsIds);
                ShareItemsHandler handler = new ShareItemsHandler(sourcePlugin, screen, controller);
                handler.shareItemsWithService(items, service);

                // The completion action runs after the share has been handed to ShareItemsHandler.
                if (getOptionCompletedAction() != null) {
                    getOptionCompletedAction().run();
                }
            }
        };
    }

    /**
     * Returns the cached services supported by the current source.
     * @return the supported services, or null if no service is cached
     */
    private Vector getSupportedServices() {
        // Returns null only when the cache is empty. A non-empty cache with no matching services
        // returns an empty Vector, and the caller then neither refreshes nor shows the retry
        // message.
        Vector services = controller.getExternalServiceCache().getCachedServices();
        Vector supported = new Vector();
        if (services.size() == 0) {
            supported = null;
        } else {
            for (int i=0; i<services.size(); ++i) {
                Service service = (Service) services.get(i);
                // The cache holds all the available services, also those that are not
                // enabled client side, so they are filtered here
                if (!isServiceEnabled(service)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Service not enabled client side: " +
                            service.getServiceName());
                    }
                } else {
                    String remoteSourceUri = sourcePlugin.getSyncSource().getConfig().getRemoteUri();
                    if (service.supportSource(remoteSourceUri)) {
                        // Put the email service as first one
                        if (service.getServiceName().equals("mail")) {
                            // Mail is inserted at the front regardless of where it appears in the
                            // cache. The other services keep their cache order.
                            supported.insertElementAt(service, 0);
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, service.getDisplayName() +
                                    " service added and moved to first in list");
                            }
                        } else {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, service.getDisplayName() + " service added");
                            }
                            supported.addElement(service);
                        }
                    }
                }
            }
        }
        return supported;
    }

    /**
     * Check if the service should be visible on the client side. Only a subset
     * of the services is visible client side.
     *
     * @param service the service
     * @return true if the service is enabled
     */
    private boolean isServiceEnabled(Service service) {
        // A service is enabled only when its name exactly matches, case-sensitively, an entry of
        // ENABLED_SERVICES.
        boolean enabled = false;
        for (int i=0; i<ENABLED_SERVICES.length; ++i) {
            if (ENABLED_SERVICES[i].equals(service.getServiceName())) {
                return true;
            }
        }
        return enabled;
    }

}
