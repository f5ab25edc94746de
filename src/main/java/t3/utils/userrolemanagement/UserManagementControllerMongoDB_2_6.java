package t3.utils.userrolemanagement;

/**
 * Handed out by the controller; nothing calls a member of it.
 */
public class UserManagementControllerMongoDB_2_6 implements UserManagementController {
}
