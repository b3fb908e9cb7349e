// Stand-in for the host server's API metadata: a script-callable method, optionally backed by a Kotlin function.
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

public class YMethod extends YMember {
    private final MethodType methodType;
    private final Object ktBackingElement;
    private final Object ktReceiver;
    private YTypeReference returnTypeRef;
    private YTypeReference extendedType;
    private String returnValueDescription;
    private boolean acceptsJson;
    private List<YMethodParameter> parameters = new ArrayList<>();
    private YClazz definedIn;

    public YMethod(String name, MethodType methodType, Object ktBackingElement, Object ktReceiver) {
        super(name, null);
        this.methodType = methodType;
        this.ktBackingElement = ktBackingElement;
        this.ktReceiver = ktReceiver;
    }

    public YMethod(YMethod o, String domain) {
        super(o, domain);
        methodType = o.methodType;
        ktBackingElement = o.ktBackingElement;
        ktReceiver = o.ktReceiver;
        returnTypeRef = YTypeReference.copy(o.returnTypeRef);
        extendedType = o.extendedType;
        returnValueDescription = o.returnValueDescription;
        acceptsJson = o.acceptsJson;
        definedIn = o.definedIn;
        for (YMethodParameter p : o.parameters) {
            parameters.add(new YMethodParameter(p));
        }
    }

    public MethodType getMethodType() {
        return methodType;
    }

    public Object getKtBackingElement() {
        return ktBackingElement;
    }

    public Object getKtReceiver() {
        return ktReceiver;
    }

    public YTypeReference getReturnTypeRef() {
        return returnTypeRef;
    }

    public void setReturnTypeRef(YTypeReference returnTypeRef) {
        this.returnTypeRef = returnTypeRef;
    }

    public YTypeReference getExtendedType() {
        return extendedType;
    }

    public void setExtendedType(YTypeReference extendedType) {
        this.extendedType = extendedType;
    }

    public String getReturnValueDescription() {
        return returnValueDescription;
    }

    public void setReturnValueDescription(String returnValueDescription) {
        this.returnValueDescription = returnValueDescription;
    }

    public boolean isAcceptsJson() {
        return acceptsJson;
    }

    public boolean getAcceptsJson() {
        return acceptsJson;
    }

    public void setAcceptsJson(boolean acceptsJson) {
        this.acceptsJson = acceptsJson;
    }

    public List<YMethodParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<YMethodParameter> parameters) {
        this.parameters = parameters;
    }

    public YClazz getDefinedIn() {
        return definedIn;
    }

    public void setDefinedIn(YClazz definedIn) {
        this.definedIn = definedIn;
    }
}
