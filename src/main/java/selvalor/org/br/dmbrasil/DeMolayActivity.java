/*
 * Shows a fixed screen from its layout and adds no behavior of its own.
 */
package selvalor.org.br.dmbrasil;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DeMolayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_de_molay);
    }
}
