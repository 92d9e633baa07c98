// Stand-in for the androidx databinding runtime's DataBindingComponent, which no registry here
// serves. The generated bindings only pass it along; this app declares no component, so the
// default component is null.
package androidx.databinding;

public interface DataBindingComponent {
}
