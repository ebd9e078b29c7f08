/*
 * Decides whether the current user may act on a project. Administrators may always act. Otherwise
 * permission is granted only when type is "ticket", permission is "manage", and the project's
 * ticket involvement equals "manage". A null project or current user gives false.
 */
package ie.bradaria.daesu.puddle.utils;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;

public class UtilsPermission {
    final static String TAG = "UtilsPermission";

    public static boolean hasPermission(Project mProject, String type, String permission) {
        boolean perm = false;

        if (mProject != null && mProject.getCurrentUser() != null) {
            if (mProject.getCurrentUser().isIs_administrator()) {
                perm = true;
            } else if (mProject.getInvolvement() != null) {
                if (type.equals("ticket")) {
                    if (permission.equals("manage")) {
                        if (mProject.getInvolvement().getTickets().equals(permission)) {
                            perm = true;
                        }
                    }

                }
            } else {
                perm = false;
            }
        }


        return perm;
    }

}
