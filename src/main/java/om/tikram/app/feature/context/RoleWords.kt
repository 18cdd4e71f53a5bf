package om.tikram.app.feature.context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.feature.roles.RolePillKind

/** The role's name as the profile card and switcher show it. */
@Composable
fun roleLabel(role: ContextRole): String = stringResource(
    when (role) {
        ContextRole.HomeOwner -> R.string.rn_role_home_owner
        ContextRole.Member -> R.string.rn_role_member
        ContextRole.Staff -> R.string.rn_role_staff
        ContextRole.Guest -> R.string.rn_role_guest
        ContextRole.ProOwner -> R.string.rn_role_owner
        ContextRole.OmaniPro -> R.string.rn_role_omani_pro
        ContextRole.Technician -> R.string.rn_role_technician
        ContextRole.Dispatcher -> R.string.rn_role_dispatcher
        ContextRole.Accountant -> R.string.rn_role_accountant
        ContextRole.Ops -> R.string.rn_role_ops
    },
)

/** The pill colours a role is shown in; both owners share the owner's, the office roles the dispatcher's. */
fun rolePillKind(role: ContextRole): RolePillKind = when (role) {
    ContextRole.HomeOwner, ContextRole.ProOwner -> RolePillKind.Owner
    ContextRole.Member -> RolePillKind.Member
    ContextRole.Staff -> RolePillKind.Staff
    ContextRole.Guest -> RolePillKind.Guest
    ContextRole.Dispatcher, ContextRole.Accountant -> RolePillKind.Dispatcher
    ContextRole.Technician -> RolePillKind.Technician
    ContextRole.OmaniPro -> RolePillKind.OmaniPro
    ContextRole.Ops -> RolePillKind.Ops
}
