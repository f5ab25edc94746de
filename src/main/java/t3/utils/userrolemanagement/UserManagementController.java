package t3.utils.userrolemanagement;

/**
 * Handed out by the controller; nothing calls a member of it.
 */
public interface UserManagementController {
}
