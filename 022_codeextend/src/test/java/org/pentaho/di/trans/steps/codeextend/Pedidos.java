package org.pentaho.di.trans.steps.codeextend;

/** Data source of the test transformations: the JSON array the default module reads. */
public class Pedidos {
    public String listar(String cliente, String quantidade) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= Integer.parseInt(quantidade); i++) {
            json.append(i > 1 ? "," : "").append("{\"id\":\"").append(cliente).append(i)
                    .append("\",\"item\":\"peça ").append(i).append("\",\"ignorado\":\"x\"}");
        }
        return json.append("]").toString();
    }
}
