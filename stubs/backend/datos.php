<?php
// Stand-in data for the backend stand-in: the parents and children that it knows.
return [
    'padres' => [
        ['id' => 1, 'email' => 'ana@example.com', 'password' => 'secreto1', 'nombre' => 'Ana'],
        ['id' => 2, 'email' => 'luis@example.com', 'password' => 'clave2', 'nombre' => 'Luis'],
    ],
    'hijos' => [
        ['id' => 11, 'padre_id' => 1, 'nombre' => 'Sofía', 'nickname' => 'sofi', 'sexo' => 'F',
         'avatar_color' => '#FF7043', 'foto_url' => '', 'pin' => '1234'],
        ['id' => 12, 'padre_id' => 1, 'nombre' => 'Mateo', 'nickname' => 'teo', 'sexo' => 'M',
         'avatar_color' => '#42A5F5', 'foto_url' => '', 'pin' => '5678'],
    ],
];
