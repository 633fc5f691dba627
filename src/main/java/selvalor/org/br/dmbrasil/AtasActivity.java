/*
 * Lets the user browse, edit, save, delete and preview meeting minutes (atas) kept through
 * DBHandler, on one screen that swaps between a list, a three-section edit form, a
 * sponsoring-lodges options field and a text preview. Which of these is visible decides the
 * current screen, and onClick and onBackPressed move between them by toggling visibility. The
 * ataTag field ties the form to a stored row: a list click sets it from the row's tag, save
 * replaces that row and keeps the key DBHandler returns, and delete passes it to deleteAta.
 * generateAtasList rebuilds the list from DBHandler each time the user goes back to it.
 */
package selvalor.org.br.dmbrasil;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every button on the screen sends its clicks to this activity's onClick, which tells them apart
 * by view id.
 */
public class AtasActivity extends AppCompatActivity implements View.OnClickListener{

    //General Variables
    private DBHandler dbHandler;
    /**
     * Preview colour state toggled by the changeColors button: 0 means the next click applies a
     * white background with black text, 1 means the next click applies a black background with
     * white text.
     */
    private int previewColor;

    /**
     * Key of the ata open in the form, as read from a list row's tag or returned by addAtaDB; an
     * empty string means the form holds a new ata not yet saved.
     */
    private String ataTag;

    /**
     * Display strings shown by the list adapter; after generateAtasList each entry holds formatted
     * text instead of the raw record.
     */
    private List<String> ataslist;
    /**
     * Raw records from getAllAtas, kept alongside ataslist so that getView can still read each
     * record's key at the same position after ataslist is rewritten.
     */
    private List<String> atasRecords;

    //Title and Layouts
    private TextView atasTitle;
    private ConstraintLayout iniLayout;
    private ConstraintLayout compLayout;
    private ConstraintLayout presenLayout;

    //Buttons Declarations
    private Button iniButton1;
    private Button iniButton2;
    private Button iniButton3;

    private Button compButton1;
    private Button compButton2;
    private Button compButton3;


    private Button presenButton1;
    private Button presenButton2;
    private Button presenButton3;

    private Button newAtaButton;
    private Button optionsAtasButton;

    private Button saveButton;
    private Button deleteButton;

    private Button previewButton;
    private Button sendSISDMButton;

    private Button plusFont;
    private Button minusFont;
    private Button changeColors;
    private Button visiPresenButton;
    private Button capsPresenButton;



    //Form and list containers
    private ScrollView atasScrollView;
    private RelativeLayout atasListLayout;

    //Sponsoring lodges options
    private TextView lojasPatrocinadorasTitle;
    private EditText lojasPatrocinadorasForm;

    private ListView atasListView;

    //Ata form fields
    private EditText leituraAtaForm;
    private EditText expedicaoForm;
    private EditText troncoForm;
    private EditText pautasForm;
    private EditText titleForm;
    private EditText lojaForm;
    private EditText horaIniForm;
    private EditText dataForm;
    private EditText numeroForm;
    private EditText horaEncForm;
    private EditText cidadeForm;
    private EditText idMcForm;
    private EditText id1cForm;
    private EditText id2cForm;
    private EditText idEscrivaoForm;
    private EditText idConsultorForm;
    private EditText idConselhoForm;
    private EditText ordemForm;
    private EditText cscapForm;
    private EditText vcsForm;
    private EditText dacapForm;
    private EditText vdaForm;

    //Ata Preview Variables
    private TextView ataPreviewTextView;
    private TextView previewAtaTitle;
    /**
     * Preview overlay; it is shown on top of the form without hiding it, so closing it returns to
     * the same form.
     */
    private ConstraintLayout ataPreviewLayout;

    private TextView consultoresTitle;
    private TextView demolaysTitle;

    //General Variables
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atas);

        iniButton1 = (Button) findViewById(R.id.iniButton1);
        iniButton1.setOnClickListener(this);
        iniButton2 = (Button) findViewById(R.id.iniButton2);
        iniButton2.setOnClickListener(this);
        iniButton3 = (Button) findViewById(R.id.iniButton3);
        iniButton3.setOnClickListener(this);

        compButton1 = (Button) findViewById(R.id.compButton1);
        compButton1.setOnClickListener(this);
        compButton2 = (Button) findViewById(R.id.compButton2);
        compButton2.setOnClickListener(this);
        compButton3 = (Button) findViewById(R.id.compButton3);
        compButton3.setOnClickListener(this);

        presenButton1= (Button) findViewById(R.id.presenButton1);
        presenButton1.setOnClickListener(this);
        presenButton2= (Button) findViewById(R.id.presenButton2);
        presenButton2.setOnClickListener(this);
        presenButton3= (Button) findViewById(R.id.presenButton3);
        presenButton3.setOnClickListener(this);

        newAtaButton = (Button) findViewById(R.id.newAtaButton);
        newAtaButton.setOnClickListener(this);
        optionsAtasButton = (Button) findViewById(R.id.optionsAtasButton);
        optionsAtasButton.setOnClickListener(this);

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        sendSISDMButton = (Button) findViewById(R.id.sendSISDMButton);
        sendSISDMButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);

        previewButton = (Button) findViewById(R.id.previewButton);
        previewButton.setOnClickListener(this);


        plusFont = (Button) findViewById(R.id.plusFont);
        plusFont.setOnClickListener(this);
        minusFont = (Button) findViewById(R.id.minusFont);
        minusFont.setOnClickListener(this);

        changeColors = (Button) findViewById(R.id.changeColors);
        changeColors.setOnClickListener(this);

        capsPresenButton = (Button) findViewById(R.id.capsPresenButton);
        capsPresenButton.setOnClickListener(this);
        visiPresenButton = (Button) findViewById(R.id.visiPresenButton);
        visiPresenButton.setOnClickListener(this);

        atasScrollView = (ScrollView) findViewById(R.id.atasScrollView);
        atasListLayout = (RelativeLayout) findViewById(R.id.atasListLayout);
        lojasPatrocinadorasTitle = (TextView) findViewById(R.id.lojasPatrocinadorasTitle);
        lojasPatrocinadorasForm = (EditText) findViewById(R.id.lojasPatrocinadorasForm);

        atasListView = (ListView) findViewById(R.id.atasListView);


        leituraAtaForm = (EditText) findViewById(R.id.leituraAtaForm);
        expedicaoForm = (EditText) findViewById(R.id.expedicaoForm);
        troncoForm = (EditText) findViewById(R.id.troncoForm);
        pautasForm = (EditText) findViewById(R.id.pautasForm);
        titleForm = (EditText) findViewById(R.id.titleForm);
        lojaForm = (EditText) findViewById(R.id.lojaForm);
        horaIniForm = (EditText) findViewById(R.id.horaIniForm);
        dataForm = (EditText) findViewById(R.id.dataForm);
        numeroForm = (EditText) findViewById(R.id.numeroForm);
        horaEncForm = (EditText) findViewById(R.id.horaEncForm);
        cidadeForm = (EditText) findViewById(R.id.cidadeForm);
        idMcForm = (EditText) findViewById(R.id.idMcForm);
        id1cForm = (EditText) findViewById(R.id.id1cForm);
        id2cForm = (EditText) findViewById(R.id.id2cForm);
        idEscrivaoForm = (EditText) findViewById(R.id.idEscrivaoForm);
        idConsultorForm = (EditText) findViewById(R.id.idConsultorForm);
        idConselhoForm = (EditText) findViewById(R.id.idConselhoForm);
        ordemForm = (EditText) findViewById(R.id.ordemForm);
        cscapForm = (EditText) findViewById(R.id.cscapForm);
        vcsForm = (EditText) findViewById(R.id.vcsForm);
        dacapForm = (EditText) findViewById(R.id.dacapForm);
        vdaForm = (EditText) findViewById(R.id.vdaForm);

        ataPreviewTextView = (TextView) findViewById(R.id.ataPreviewTextView);
        previewAtaTitle = (TextView) findViewById(R.id.previewAtaTitle);
        consultoresTitle = (TextView) findViewById(R.id.textView3);
        demolaysTitle = (TextView) findViewById(R.id.textView4);

        ataPreviewLayout = (ConstraintLayout) findViewById(R.id.ataPreviewLayout);

        // The preview starts in state 0, so the first changeColors click switches it to a white
        // background.
        previewColor = 0;

        atasTitle = (TextView) findViewById(R.id.atasTitle);
        iniLayout = (ConstraintLayout) findViewById(R.id.iniLayout);
        compLayout = (ConstraintLayout) findViewById(R.id.compLayout);
        presenLayout = (ConstraintLayout) findViewById(R.id.presenLayout);




        dbHandler = new DBHandler(this);

        // Starts with no ata selected, so a save before any list click inserts a new row without
        // deleting one first.
        ataTag = "";

        generateAtasList();


    }

    /**
     * Copies one stored ata into the form fields; the map keys are the table's column names. Every
     * key read here must be present with a non-null value, otherwise toString throws a
     * NullPointerException before the rest of the form is filled.
     */
    private void setAtaForm(Map m) {
        leituraAtaForm.setText(m.get("leitura_numero").toString());
        expedicaoForm.setText(m.get("expediente_descricao").toString());
        troncoForm.setText(m.get("tronco_valor").toString());
        pautasForm.setText(m.get("pauta").toString());
        titleForm.setText(m.get("titulo").toString());
        lojaForm.setText(m.get("loja").toString());
        horaIniForm.setText(m.get("hora").toString());
        dataForm.setText(m.get("data").toString());
        numeroForm.setText(m.get("numero").toString());
        horaEncForm.setText(m.get("encerramento").toString());
        cidadeForm.setText(m.get("cidade").toString());
        idMcForm.setText(m.get("idmc").toString());
        id1cForm.setText(m.get("id1c").toString());
        id2cForm.setText(m.get("id2c").toString());
        idEscrivaoForm.setText(m.get("idescrivao").toString());
        idConsultorForm.setText(m.get("idconsultor").toString());
        idConselhoForm.setText(m.get("representante").toString());
        ordemForm.setText(m.get("ordem").toString());
        cscapForm.setText(m.get("precsc").toString());
        vcsForm.setText(m.get("precsv").toString());
        dacapForm.setText(m.get("preac").toString());
        vdaForm.setText(m.get("preav").toString());
    }

    /**
     * Empties every ata field before a new ata or a loaded one is shown, so no text carries over
     * from the previous ata. The sponsoring-lodges field is not cleared, as it is not an ata
     * field.
     */
    private void clearAllFormFields() {
        leituraAtaForm.setText("");
        expedicaoForm.setText("");
        troncoForm.setText("");
        pautasForm.setText("");
        titleForm.setText("");
        lojaForm.setText("");
        horaIniForm.setText("");
        dataForm.setText("");
        numeroForm.setText("");
        horaEncForm.setText("");
        cidadeForm.setText("");
        idMcForm.setText("");
        id1cForm.setText("");
        id2cForm.setText("");
        idEscrivaoForm.setText("");
        idConsultorForm.setText("");
        idConselhoForm.setText("");
        ordemForm.setText("");
        cscapForm.setText("");
        vcsForm.setText("");
        dacapForm.setText("");
        vdaForm.setText("");
    }

    // Form text with single quotes doubled, for use inside an SQL string literal
    private static String sqlText(EditText field) {
        return field.getText().toString().replace("'", "''");
    }

    /**
     * Rebuilds the list from the database: each record string is split on the <atalist> separator
     * and must yield at least five parts, otherwise indexing parts[4] throws.
     */
    private void generateAtasList() {

        if(ataslist != null)
            ataslist.clear();
        if(atasRecords != null)
            atasRecords.clear();

        ataslist = dbHandler.getAllAtas();
        atasRecords = new ArrayList<>(ataslist);


        // Rewrites each entry in place for display; for example a record
        // "7<atalist>A<atalist>B<atalist>C<atalist>D" is shown as "B - A" on one line and "C - D"
        // on the next.
        for(int i=0;i<ataslist.size();i++) {
            String[] parts = ataslist.get(i).split("<atalist>");
            ataslist.set(i, parts[2]+" - "+parts[1]+"\n"+parts[3]+" - "+parts[4]);
        }




        // The adapter is built on ataslist, the display text, while getView reads atasRecords at
        // the same position to find the record key.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ataslist){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView=(TextView) view.findViewById(android.R.id.text1);

                // List rows are forced to black text regardless of the default row style.
                textView.setTextColor(Color.BLACK);

                String[] parts = atasRecords.get(position).split("<atalist>");

                // The first part of the raw record becomes the row's tag; the item click listener
                // reads it back as the key of the ata to load.
                view.setTag(parts[0]);

                return view;
            }
        };

        atasListView.setAdapter(arrayAdapter);

        atasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int i, long l) {

                // The tag set in getView identifies the clicked ata, and ataTag keeps it so that a
                // later save or delete acts on this row.
                ataTag= v.getTag().toString();

                // The form is cleared before being filled, then the list is hidden and the form
                // scroll view shown with the title "Ata".
                Map m = dbHandler.getAta(ataTag);

                newAtaButton.setVisibility(View.GONE);
                optionsAtasButton.setVisibility(View.GONE);
                atasTitle.setText("Ata");
                clearAllFormFields();
                setAtaForm(m);

                atasListLayout.setVisibility(View.GONE);
                atasScrollView.setVisibility(View.VISIBLE);

            }
        });

    }

    @Override
    public void onClick(View view) {

        // Each of the three form sections has three buttons that switch to it; the blocks below
        // are separate ifs, but a click matches only one id, so only one block runs.
        if(view.getId() == R.id.iniButton1 || view.getId() == R.id.iniButton2 || view.getId() == R.id.iniButton3) {

            iniLayout.setVisibility(View.VISIBLE);
            compLayout.setVisibility(View.GONE);
            presenLayout.setVisibility(View.GONE);

            // The soft keyboard is hidden using the clicked button's window token, so it does not
            // stay open over the newly shown section.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if(view.getId() == R.id.compButton1 || view.getId() == R.id.compButton2 || view.getId() == R.id.compButton3) {

            iniLayout.setVisibility(View.GONE);
            compLayout.setVisibility(View.VISIBLE);
            presenLayout.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if(view.getId() == R.id.presenButton1 || view.getId() == R.id.presenButton2 || view.getId() == R.id.presenButton3) {

            iniLayout.setVisibility(View.GONE);
            compLayout.setVisibility(View.GONE);
            presenLayout.setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }


        // Opens an empty form for a new ata; resetting ataTag makes the next save insert a row
        // instead of replacing the ata last opened.
        if(view.getId() == R.id.newAtaButton) {

            newAtaButton.setVisibility(View.GONE);
            optionsAtasButton.setVisibility(View.GONE);
            atasTitle.setText("Nova Ata");

            clearAllFormFields();
            ataTag="";

            atasListLayout.setVisibility(View.GONE);
            atasScrollView.setVisibility(View.VISIBLE);

        }

        // Shows the sponsoring-lodges field in place of the list. Its text is only read by the
        // preview and is not part of the insert built on save.
        if(view.getId() == R.id.optionsAtasButton) {

            atasListLayout.setVisibility(View.GONE);
            newAtaButton.setVisibility(View.GONE);
            optionsAtasButton.setVisibility(View.GONE);

            lojasPatrocinadorasForm.setVisibility(View.VISIBLE);
            lojasPatrocinadorasTitle.setVisibility(View.VISIBLE);


        }

        // Deletes the row keyed by ataTag, goes back to the list view and rebuilds the list so the
        // removed ata no longer appears.
        if(view.getId() == R.id.deleteButton) {

            dbHandler.deleteAta(ataTag);
            atasScrollView.setVisibility(View.GONE);
            newAtaButton.setVisibility(View.VISIBLE);
            optionsAtasButton.setVisibility(View.VISIBLE);
            atasListLayout.setVisibility(View.VISIBLE);

            atasTitle.setText("Atas");

            Toast.makeText(getApplicationContext(), "Esta ata foi removida de seu dispositivo.", Toast.LENGTH_LONG).show();

            generateAtasList();

        }

        if(view.getId() == R.id.saveButton) {

            // A non-empty ataTag means an existing ata is open. Saving replaces it by deleting the
            // old row and then inserting the form as a new row, whose id ataTag then keeps.
            if(ataTag.length()>0) {

                dbHandler.deleteAta(ataTag);

            }

            // The insert names no columns, so the values must follow the table's column order
            // exactly: null in the first column, then the form fields, with a constant '0' between
            // the lodge and city values. The keys read in setAtaForm name the same columns.
            String sql;

            sql = "insert into dmbrasilatas values(null, '"+sqlText(titleForm)+"', '"+sqlText(numeroForm)+"', '"+sqlText(dataForm)+"', '"+sqlText(horaIniForm)+"', '"+sqlText(idMcForm)+"', '"+sqlText(id1cForm)+"', '"+sqlText(id2cForm)+"', '"+sqlText(idEscrivaoForm)+"', '"+sqlText(idConsultorForm)+"', '"+sqlText(leituraAtaForm)+"', '"+sqlText(expedicaoForm)+"', '"+sqlText(pautasForm)+"', '"+sqlText(troncoForm)+"', '"+sqlText(cscapForm)+"', '"+sqlText(vcsForm)+"', '"+sqlText(dacapForm)+"', '"+sqlText(vdaForm)+"', '"+sqlText(ordemForm)+"', '"+sqlText(lojaForm)+"', '0', '"+sqlText(cidadeForm)+"', '"+sqlText(horaEncForm)+"', '"+sqlText(idConselhoForm)+"');";

            // ataTag takes the value returned by addAtaDB, so saving again while the form stays
            // open replaces this new row rather than adding another one.
            ataTag = String.valueOf(dbHandler.addAtaDB(sql));

            Toast.makeText(getApplicationContext(), "Esta ata foi salva em seu dispositivo.", Toast.LENGTH_LONG).show();

        }


        if(view.getId() == R.id.previewButton) {

            // The chapter name and number used in the header are read from the default shared
            // preferences.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            editor = preferences.edit();

            // The reading paragraph is left out entirely when the reading field is empty, while
            // the expediente paragraph falls back to "Não houve." when its field is empty.
            String atasprev ="";

            if(leituraAtaForm.getText().toString().length() > 0) {

                atasprev = "\n\nATA: Lida a(s) Ata(s) nº " + leituraAtaForm.getText().toString() + " sendo aprovada(s).";

            }

            String expediente = "\n\nEXPEDIENTE: Não houve.";

            if(expedicaoForm.getText().toString().length() > 0) {

                expediente = "\n\nEXPEDIENTE: "+expedicaoForm.getText().toString();

            }

            // Missing preference keys give empty strings, so with neither key stored the chapter
            // text is just ", nº ".
            String capitulonome = preferences.getString("capitulo_nome","")+", nº "+preferences.getString("capitulo_numero","");

            // An empty date field is filled with a zero placeholder in the form itself, so it
            // stays in the field and a later save stores it.
            if(dataForm.getText().length()==0) {
                dataForm.setText("00/00/0000");
            }


            String dataM ="";

            // The date is read as day/month/year split on slashes; with three or more parts, part
            // 0 is the day, part 1 is turned into a month name and part 2 is the year.
            String [] data = dataForm.getText().toString().split("/");

            if(data.length > 2) {

                // Months are accepted with or without a leading zero for one to nine, so "03" and
                // "3" both give Março; any other value, such as "00" from the placeholder or "13",
                // leaves dataM empty and the text reads "do mês de  de".
                if(data[1].equals("01") || data[1].equals("1")) {

                    dataM = "Janeiro";

                } else if(data[1].equals("02") || data[1].equals("2")) {

                    dataM = "Fevereiro";

                } else if(data[1].equals("03") || data[1].equals("3")) {

                    dataM = "Março";

                } else if(data[1].equals("04") || data[1].equals("4")) {

                    dataM = "Abril";

                } else if(data[1].equals("05") || data[1].equals("5")) {

                    dataM = "Maio";

                } else if(data[1].equals("06") || data[1].equals("6")) {

                    dataM = "Junho";

                } else if(data[1].equals("07") || data[1].equals("7")) {

                    dataM = "Julho";

                } else if(data[1].equals("08") || data[1].equals("8")) {

                    dataM = "Agosto";

                } else if(data[1].equals("09") || data[1].equals("9")) {

                    dataM = "Setembro";

                } else if(data[1].equals("10")) {

                    dataM = "Outubro";

                } else if(data[1].equals("11")) {

                    dataM = "Novembro";

                } else if(data[1].equals("12")) {

                    dataM = "Dezembro";

                }

                ataPreviewTextView.setText("ATA Nº "+numeroForm.getText().toString()+" - REUNIÃO RITUALÍSTICA - "+dataForm.getText().toString()+"\n\n\nAo(s) "+data[0]+" dia(s) do mês de "+dataM+" de "+data[2]+", às "+horaIniForm.getText().toString()+", reuniram-se os membros do Capítulo "+capitulonome+", do Supremo Conselho da Ordem DeMolay para a República Federativa do Brasil, patrocinado pelas Lojas Maçônicas "+lojasPatrocinadorasForm.getText().toString()+", nas dependências da Loja "+lojaForm.getText().toString()+", na cidade de "+cidadeForm.getText().toString()+". \n\nABERTURA: Os trabalhos foram abertos ritualisticamente sobre a condução dos irmãos "+idMcForm.getText().toString()+", "+id1cForm.getText().toString()+" e "+id2cForm.getText().toString()+", respectivamente Mestre Conselheiro e 1º e 2º Conselheiros. Representando o Conselho Consultivo, esteve presente o(s) Tio(s) "+idConselhoForm.getText().toString()+". "+atasprev+expediente+" \n\nPAUTA: "+pautasForm.getText().toString()+" \n\nTRONCO DE SOLIDARIEDADE: Arrecadou R$"+troncoForm.getText().toString()+". \n\nPALAVRA AO BEM DA ORDEM: "+ordemForm.getText().toString()+" \n\nENCERRAMENTO: Nada mais havendo a tratar, procedeu-se o encerramento ritualístico, finalizando a reunião às "+horaEncForm.getText().toString()+" do mesmo dia. Eu, "+idEscrivaoForm.getText().toString()+", escrivão deste capítulo, transcrevo esta ata que depois de aprovada, vai assinada pelo Mestre Conselheiro, pelo Presidente do Conselho Consultivo e por mim Escrivão.\n\n\nASSINATURAS");

            } else {

                // Fewer than three parts, for example a date typed with no slashes, gives this
                // version, which puts zero placeholders in the sentence but keeps the raw date
                // text in the heading line.
                ataPreviewTextView.setText("ATA Nº "+numeroForm.getText().toString()+" - REUNIÃO RITUALÍSTICA - "+dataForm.getText().toString()+"\n\n\nAo(s) "+"00"+" dia(s) do mês de "+"00"+" de "+"0000"+", às "+horaIniForm.getText().toString()+", reuniram-se os membros do Capítulo "+capitulonome+", do Supremo Conselho da Ordem DeMolay para a República Federativa do Brasil, patrocinado pelas Lojas Maçônicas "+lojasPatrocinadorasForm.getText().toString()+", nas dependências da Loja "+lojaForm.getText().toString()+", na cidade de "+cidadeForm.getText().toString()+". \n\nABERTURA: Os trabalhos foram abertos ritualisticamente sobre a condução dos irmãos "+idMcForm.getText().toString()+", "+id1cForm.getText().toString()+" e "+id2cForm.getText().toString()+", respectivamente Mestre Conselheiro e 1º e 2º Conselheiros. Representando o Conselho Consultivo, esteve presente o(s) Tio(s) "+idConselhoForm.getText().toString()+". "+atasprev+expediente+" \n\nPAUTA: "+pautasForm.getText().toString()+" \n\nTRONCO DE SOLIDARIEDADE: Arrecadou R$"+troncoForm.getText().toString()+". \n\nPALAVRA AO BEM DA ORDEM: "+ordemForm.getText().toString()+" \n\nENCERRAMENTO: Nada mais havendo a tratar, procedeu-se o encerramento ritualístico, finalizando a reunião às "+horaEncForm.getText().toString()+" do mesmo dia. Eu, "+idEscrivaoForm.getText().toString()+", escrivão deste capítulo, transcrevo esta ata que depois de aprovada, vai assinada pelo Mestre Conselheiro, pelo Presidente do Conselho Consultivo e por mim Escrivão.\n\n\nASSINATURAS");

            }


            // Showing the preview layout is the only screen change here; back closes it first,
            // before the form.
            ataPreviewLayout.setVisibility(View.VISIBLE);

        }

        // Each click scales the current size, so steps compound: two plus clicks give 1.21 times
        // the starting size, and a plus followed by a minus gives 0.99 times, not the original.
        if(view.getId() == R.id.plusFont) {

            // getTextSize returns pixels, while setTextSize(float) takes sp. Dividing by the
            // screen's scaledDensity turns the scaled pixel value back into sp. For example, at
            // scaledDensity 3, 48 px becomes 52.8 after the 1.1 step and is set as 17.6 sp.
            float fsize = ataPreviewTextView.getTextSize();
            Log.d("FONT1",fsize+"");
            fsize = fsize * (1.1f);
            Log.d("FONT2",fsize+"");
            ataPreviewTextView.setTextSize((fsize)/getResources().getDisplayMetrics().scaledDensity);

        }

        if(view.getId() == R.id.minusFont) {

            // Same conversion as plusFont with a 0.9 step: at scaledDensity 3, 48 px becomes 43.2
            // and is set as 14.4 sp.
            float fsize = ataPreviewTextView.getTextSize();
            Log.d("FONT3",fsize+"");
            fsize = fsize * (0.9f);
            Log.d("FONT4",fsize+"");
            ataPreviewTextView.setTextSize((fsize)/getResources().getDisplayMetrics().scaledDensity);


        }

        if(view.getId() == R.id.changeColors) {

            // Changes the colours of the font buttons, the preview background, its text and its
            // title together, then flips previewColor between 0 and 1.
            if(previewColor==0) {

                minusFont.setTextColor(Color.BLACK);
                plusFont.setTextColor(Color.BLACK);
                ataPreviewLayout.setBackgroundColor(Color.WHITE);
                ataPreviewTextView.setTextColor(Color.BLACK);
                previewAtaTitle.setTextColor(Color.BLACK);

                previewColor =1;
            } else {

                minusFont.setTextColor(Color.WHITE);
                plusFont.setTextColor(Color.WHITE);
                ataPreviewLayout.setBackgroundColor(Color.BLACK);
                ataPreviewTextView.setTextColor(Color.WHITE);
                previewAtaTitle.setTextColor(Color.WHITE);

                previewColor =0;

            }

        }


        // Relabels the two presence headings for visiting members; capsPresenButton below sets
        // them back to the chapter's own members.
        if(view.getId() == R.id.visiPresenButton) {

            consultoresTitle.setText("Consultores e Seniores Visitantes");
            demolaysTitle.setText("DeMolays Ativos Visitantes");
        }
        if(view.getId() == R.id.capsPresenButton) {

            consultoresTitle.setText("Consultores e Seniores do Capítulo");
            demolaysTitle.setText("DeMolays Ativos do Capítulo");
        }

    }

    @Override
    public void onBackPressed() {

        // The preview is checked before the form because it is shown while the form stays visible;
        // checking the form first would hide the form and leave the preview on screen.
        if(ataPreviewLayout.getVisibility()==View.VISIBLE) {

            ataPreviewLayout.setVisibility(View.GONE);

        } else if(atasScrollView.getVisibility() == View.VISIBLE ) {

            atasScrollView.setVisibility(View.GONE);
            newAtaButton.setVisibility(View.VISIBLE);
            optionsAtasButton.setVisibility(View.VISIBLE);
            atasListLayout.setVisibility(View.VISIBLE);

            atasTitle.setText("Atas");

            // The list is rebuilt on leaving the form, so atas saved while it was open show up in
            // the list.
            generateAtasList();

        }  else if(lojasPatrocinadorasForm.getVisibility()==View.VISIBLE){

            // Leaving the options field brings back the list and its buttons; the typed lodge text
            // is kept in the field for later previews.
            atasListLayout.setVisibility(View.VISIBLE);
            lojasPatrocinadorasForm.setVisibility(View.GONE);
            lojasPatrocinadorasTitle.setVisibility(View.GONE);
            newAtaButton.setVisibility(View.VISIBLE);
            optionsAtasButton.setVisibility(View.VISIBLE);

        } else {

            super.onBackPressed();

        }

    }

}
