package androidx.databinding;

/**
 * Written by hand in place of the interface the data binding compiler generates in a Gradle
 * build: the binding classes name it in their bind/inflate signatures. The app declares no
 * binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
