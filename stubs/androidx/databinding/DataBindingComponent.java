package androidx.databinding;

/**
 * Stand-in for the interface that the data-binding compiler generates in each app: with no
 * binding adapters declared it has no members.
 */
public interface DataBindingComponent {
}
